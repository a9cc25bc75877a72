/*
 * Passes when two or more fingers are on the screen at once and draws a touch image under each
 * reported finger. Each touch event replaces the stored points, so the drawing shows only the
 * latest event. Once passed, further touches are ignored until start resets the state.
 */
package app.touchtest;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.List;

public class MultiTouchTest extends TouchTestScreen {
    private boolean passed = false;
    /**
     * Bounds are centred on the origin, so drawContent can translate to a point and draw the image
     * centred there.
     */
    private final Drawable ballDrawable;

    private final List<PointF> touchPoints = new ArrayList<>();

    public MultiTouchTest(ScreenCallback callback) {
        super(callback, "MultiTouch", callback.getContext().getString(R.string.test_multitouch));

        Resources r = callback.getContext().getResources();
        ballDrawable = r.getDrawable(R.drawable.ic_big_touch);

        final int rad = r.getDimensionPixelSize(R.dimen.touch_circle_rad);
        ballDrawable.setBounds(-rad, -rad, rad, rad);
    }

    @Override
    public void drawContent(Canvas canvas) {
        for (PointF pos: touchPoints) {
            // Translates to the point and back again, so each image is placed relative to the
            // original canvas origin.
            canvas.translate(pos.x, pos.y);
            ballDrawable.draw(canvas);
            canvas.translate(-pos.x, -pos.y);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

    }

    @Override
    public boolean handleTouch(MotionEvent e) {
        if (passed) return false;

        // Only the latest event's pointers are kept and drawn.
        touchPoints.clear();

        final int pointerCount = e.getPointerCount();

        if (pointerCount < 1) return false;

        for (int i = 0; i < pointerCount; ++i) {
            final float x = e.getX(i), y = e.getY(i);

            final int action = e.getActionMasked();

            // The masked action is shared by all pointers in the event, so points are kept only
            // for DOWN and MOVE events. A second finger counts from the next MOVE after its
            // POINTER_DOWN.
            if (action == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == action) {
                touchPoints.add(new PointF(x, y));
            }
        }

        ScreenCallback callback = getCallback();

        if (touchPoints.size() >= 2) {
            // This flag keeps onTestComplete from being called twice.
            if (!passed) {
                passed = true;
                setResult(eResult.Passed);
                callback.onTestComplete(this);
            }
        } else {
            // Fewer than two fingers restarts the countdown, here 15 seconds.
            callback.setCountdown(timeoutSeconds);
        }

        return true;
    }

    @Override
    public boolean start() {
        touchPoints.clear();
        passed = false;
        ScreenCallback callback = getCallback();
        // Unlike the digitizer test, the pass button stays disabled here, so passing relies on the
        // two-finger touch.
        callback.setPassEnabled(false);
        return super.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_touch_multitouch;
    }

    @Override
    public int getAnimationRes() {
        return R.raw.ani_multitouch;
    }

    @Override
    public int getHintRes() {
        return R.string.lbl_hint_multitouch;
    }
}
