// Small working replacement for the Badger library: the shape of a badge, drawn over a corner of
// the icon chosen by a Gravity.
package berlin.volders.badger;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

public class BadgeShape {

    private final float scale;
    private final int gravity;

    private BadgeShape(float scale, int gravity) {
        this.scale = scale;
        this.gravity = gravity;
    }

    /**
     * A circle whose diameter is the given part of the icon's smaller side.
     */
    public static BadgeShape circle(float scale, int gravity) {
        return new BadgeShape(scale, gravity);
    }

    /**
     * Draws the shape within the bounds and returns the region it covers.
     */
    RectF draw(Canvas canvas, Rect bounds, Paint paint, int layoutDirection) {
        int size = (int) (Math.min(bounds.width(), bounds.height()) * scale);
        Rect region = new Rect();
        Gravity.apply(gravity, size, size, bounds, region, layoutDirection);
        RectF oval = new RectF(region);
        canvas.drawOval(oval, paint);
        return oval;
    }
}
