/*
 * Switches an inverting colour filter on or off for everything this layout draws, children
 * included.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout whose content can be drawn with its colours inverted, so that it stays readable on a
 * dark background.
 */
public class TintableRelativeLayout extends RelativeLayout {

    public TintableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInvert(boolean invert) {
        if (invert) {
            Paint paint = new Paint();
            // Each colour channel becomes 255 minus itself and alpha stays the same: a red of 200
            // turns to 55, and white turns to black.
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0})));
            // The hardware layer draws the whole subtree through this paint, so its filter applies
            // to every child.
            setLayerType(LAYER_TYPE_HARDWARE, paint);
        } else {
            // Dropping the layer also drops the filter, restoring normal colours.
            setLayerType(LAYER_TYPE_NONE, null);
        }
    }
}
