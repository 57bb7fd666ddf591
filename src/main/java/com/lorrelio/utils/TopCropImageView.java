/*
 * Image view that scales its drawable uniformly so it covers the padded area. It then shifts the
 * image so its bottom edge sits at the view's bottom edge, cropping any overflow from the top. The
 * matrix is recomputed in setFrame, using the incoming height before the frame is applied, and
 * again after layout.
 */
package com.lorrelio.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context) {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        recomputeImgMatrix(b - t);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix(b - t);
        return super.setFrame(l, t, r, b);
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Returns early without a drawable, leaving the previous matrix in place.
     */
    private void recomputeImgMatrix(int targetH) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        Matrix matrix = getImageMatrix();
        final int viewW = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int viewH = targetH - this.getPaddingTop() - this.getPaddingBottom();
        final int imgW = d.getIntrinsicWidth();
        final int imgH = d.getIntrinsicHeight();

        final float scale;
        // Compares aspect ratios by cross-multiplying instead of dividing. For example, a 100×200
        // image in a 100×100 area gives 10000 > 20000 false, so scale = 1 and the translate is 100
        // − 200 = −100, moving the top 100 pixels out of view.
        if (imgW * viewH > viewW * imgH) {
            scale = (float) viewH / (float) imgH;
        } else {
            scale = (float) viewW / (float) imgW;
        }
        matrix.setScale(scale, scale);
        matrix.postTranslate(0, targetH - (imgH * scale));

        setImageMatrix(matrix);
    }
}
