/*
 * Controls the screen brightness of a weakly held activity's window in one of three modes: full
 * brightness, an endless pulse driven by a CountDownTimer that ticks every 100 ms, or the
 * brightness saved at construction. Every mode change first runs stopAnimation, which cancels the
 * timer and restores the saved value, so at most one timer is active. As a lifecycle observer, it
 * stops on pause and starts pulsing again on each resume.
 */
package com.obdadex.nsystest.tests.lcd;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.lang.ref.WeakReference;

public final class ScreenBrightnessAnimator implements LifecycleObserver {
    private final WeakReference<Activity> activityRef;
    private CountDownTimer timer;
    private float savedBrightness;

    /**
     * Falls back to 0.5 when the activity is already gone.
     */
    public ScreenBrightnessAnimator(@NonNull WeakReference<Activity> activity) {
        this.activityRef = activity;
        savedBrightness = 0.5f;
        Activity act = activity.get();
        if (act != null) {
            savedBrightness = act.getWindow().getAttributes().screenBrightness;
        }
    }

    public final void setFullBrightness() {
        stopAnimation();
        setWindowBrightness(1.0f);
    }

    public final void startPulsing() {
        stopAnimation();

        // A Long.MAX_VALUE duration means the timer ends only when it is cancelled.
        CountDownTimer timer = new CountDownTimer(Long.MAX_VALUE, 100) {
            // Fixed when the timer is built, so the phase restarts at zero on every startPulsing
            // call.
            private final long startTime = System.currentTimeMillis();
            public void onFinish() {
            }
            public void onTick(long millisUntilFinished) {
                long elapsed = System.currentTimeMillis() - startTime;

                // one sine period takes about 5 seconds
                float theta = elapsed * 0.001256637F;
                // At 1250 ms elapsed theta is about pi/2, giving the peak of 1.0. The second half of
                // the period is mirrored, since a negative brightness means the system default.
                float brightness = (float)Math.abs(Math.sin(theta));
                applyBrightness(ScreenBrightnessAnimator.this, brightness);
            }
        };
        timer.start();
        this.timer = timer;
    }

    public final void stopAnimation() {
        CountDownTimer t = this.timer;
        if (t != null) {
            t.cancel();
        }

        this.timer = null;
        setWindowBrightness(savedBrightness);
    }

    private void setWindowBrightness(float brightness) {
        // Once the activity has been collected, calls do nothing, so late ticks have no effect.
        Activity act = activityRef.get();
        if (act != null) {
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.screenBrightness = brightness;
            act.getWindow().setAttributes(lp);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onPause() {
        stopAnimation();
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        // Resume always restarts pulsing, even if setFullBrightness was active before the pause.
        startPulsing();
    }


    private static void applyBrightness(ScreenBrightnessAnimator animator, float brightness) {
        animator.setWindowBrightness(brightness);
    }
}
