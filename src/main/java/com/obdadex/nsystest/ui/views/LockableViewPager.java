/*
 * ViewPager whose swipe paging can be switched off by one flag that the touch, intercept and
 * horizontal-scroll checks all read. While locked, it consumes and intercepts no touches and
 * reports that it cannot scroll.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Swipeable view pager with lock/unlock feature.
 */
public class LockableViewPager extends ViewPager {

    private boolean swipeLocked;

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !swipeLocked && super.canScrollHorizontally(direction);
    }

    /**
     * Access to variable.
     * @return value.
     */
    public boolean getSwipeLocked() {
        return swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also refuses to intercept while disabled, so child views keep receiving the touches.
        return isEnabled() && !swipeLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }

    /**
     * Lock/unlock swiping.
     * @param lock
     */
    public void setSwipeLocked(boolean lock) {
        // Takes effect from the next touch event; the current page is not changed.
        swipeLocked = lock;
    }

}
