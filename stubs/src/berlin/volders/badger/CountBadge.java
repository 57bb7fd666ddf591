// Small working replacement for the Badger library: a Drawable that draws the original icon and,
// when the count is above zero, a badge with the count over it.
package berlin.volders.badger;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Wraps an icon in a Drawable that draws the icon as it is and, only while the count is above
 * zero, paints the BadgeShape over it with the count centred inside. Bounds and alpha are passed
 * on to the icon, and setCount redraws.
 */
public class CountBadge extends Drawable {

    public static class Factory {

        private final BadgeShape shape;
        private final int badgeColor;
        private final int textColor;

        public Factory(BadgeShape shape, int badgeColor, int textColor) {
            this.shape = shape;
            this.badgeColor = badgeColor;
            this.textColor = textColor;
        }

        CountBadge createBadge(Drawable icon) {
            return new CountBadge(icon, shape, badgeColor, textColor);
        }
    }

    private final Drawable icon;
    private final BadgeShape shape;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    private CountBadge(Drawable icon, BadgeShape shape, int badgeColor, int textColor) {
        this.icon = icon;
        this.shape = shape;
        badgePaint.setColor(badgeColor);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setBounds(icon.getBounds());
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        icon.draw(canvas);
        if (count > 0) {
            RectF region = shape.draw(canvas, getBounds(), badgePaint, getLayoutDirection());
            String text = String.valueOf(count);
            textPaint.setTextSize(region.height() * (text.length() > 1 ? 0.5f : 0.7f));
            float baseline = region.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, region.centerX(), baseline, textPaint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
