/*
 * Shows a countdown to a set mark time by recomputing the remaining time on every draw and queuing
 * another redraw one second later, so the text refreshes about once a second while the view is
 * drawn.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.sysinfo.MiscUtils;

/**
 * TimerView, it shows the time remaining until the specified mark
 * */
public class TimerView extends AppCompatTextView {
    /**
     * Epoch milliseconds compared against System.currentTimeMillis; zero until setMark is called.
     */
    private long markTime;

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Enables onDraw, which drives the refresh loop.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateText();
        super.onDraw(canvas);
        // Each draw queues the next one after 1000 ms, which keeps the countdown ticking.
        postInvalidateDelayed(1000);
    }

    private void updateText() {
        // Goes negative once the mark has passed.
        long diff = markTime - System.currentTimeMillis();
        // Hours are shown while at least 3,600,000 ms remain.
        String diffStr = MiscUtils.formatDuration(diff,diff >= DateUtils.HOUR_IN_MILLIS);
        setText(diffStr);
    }

    public void setMark(long time) {
        markTime = time;
        // Refreshes the text at once instead of waiting for the next queued draw.
        updateText();
    }
}
