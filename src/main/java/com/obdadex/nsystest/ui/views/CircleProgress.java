/*
 * Draws a stroked arc that starts at twelve o'clock and sweeps 360 degrees times the shown
 * fraction. setProgress only sets the target; each onDraw moves the shown value one STEP closer
 * and schedules the next frame after the increment duration, until the two match.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress, 0 to 1. The drawn ring moves towards a new
 * progress one step each increment duration.
 */
public class CircleProgress extends View {
    private static final float STEP = 0.01f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress, shown;
    private int incrementDuration;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setIncrementDuration(int ms) {
        incrementDuration = ms;
    }

    public void setBorderColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside the arc's path, so insetting by it keeps the whole ring
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, 360 * shown, false, paint);
        if (shown != progress) {
            // Snaps to the target once within one step, so the steps can't overshoot; e.g. from
            // 0.50 to 0.535 the ring shows 0.51, 0.52, 0.53, then 0.535.
            shown = Math.abs(progress - shown) <= STEP ? progress : shown + Math.signum(progress - shown) * STEP;
            // The redraw loop stops by itself once shown equals progress, because this branch is
            // then skipped.
            postInvalidateDelayed(incrementDuration);
        }
    }
}
