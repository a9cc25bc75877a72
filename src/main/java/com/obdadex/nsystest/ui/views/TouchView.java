/*
 * Forwards drawing, size changes and touch events to a TouchTestScreen. setDelegate must be called
 * before the view is laid out, drawn or touched, since every callback uses the delegate without a
 * check.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.touchtest.TouchTestScreen;

/**
 * The canvas of a touch test: it hands its drawing, size changes and touches to the test screen
 * given by setDelegate.
 */
public class TouchView extends View {
    private TouchTestScreen delegate;

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(TouchTestScreen delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base drawing is skipped; the delegate paints everything.
        delegate.drawContent(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        delegate.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The delegate's return decides whether this view keeps receiving the rest of the gesture.
        return delegate.handleTouch(event);
    }
}
