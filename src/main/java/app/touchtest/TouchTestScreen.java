/*
 * Base class for interactive touch tests, shared by the digitizer and multi-touch screens.
 * createView inflates the subclass layout once, wires a pass/fail button bar, and attaches a
 * TouchView that sends drawing, sizing and touch events back to this screen through the abstract
 * methods. Subclasses report progress and results through ScreenCallback. Pass restarts the test
 * through start, and fail hands control to the callback.
 */
package app.touchtest;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.TouchView;

import app.testing.TestItem;
import app.ui.widget.ButtonBar;

public abstract class TouchTestScreen extends TestItem {

    protected ButtonBar passFailButtons;
    /**
     * Countdown length in seconds; subclasses pass it to setCountdown after each touch that does
     * not finish the test.
     */
    protected final int timeoutSeconds = 15;

    private final ScreenCallback callback;
    protected View view;
    private TouchView touchView;

    protected TouchTestScreen(ScreenCallback callback, String tag, String testName) {
        super(tag, tag, tag, testName);
        this.callback = callback;
    }

    private void onPassClicked(View ignore) {
        // The pass button restarts the test rather than recording a result.
        start();
    }

    private void onFailClicked(View ignore) {
        getCallback().onFailed();
    }

    /**
     * Shows the stored result in the button bar once one is set; while the result is still Unknown
     * the test is started again.
     */
    public void finishTest() {
        if (getResult() != eResult.Unknown) {
            if (passFailButtons != null) {
                passFailButtons.showResult(this);
            }
        } else {
            start();
        }
    }

    public abstract void drawContent(Canvas canvas);

    public abstract void onSizeChanged(int w, int h, int oldw, int oldh);

    public abstract boolean handleTouch(MotionEvent e);

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean start() {
        if (passFailButtons != null) {
            passFailButtons.reset();
        }
        // touchView is set only by attachTouchView, so createView or attachTouchView must run
        // before start.
        touchView.invalidate();
        return true;
    }

    public void attachTouchView(TouchView touchView) {
        this.touchView = touchView;
        touchView.setDelegate(this);
    }

    protected void bindButtons(View view) {
        passFailButtons = new ButtonBar(view.findViewById(R.id.cnt_passed),
                this::onPassClicked, this::onFailClicked);
    }

    protected abstract int getLayoutId();

    protected ScreenCallback getCallback() {
        return callback;
    }

    public abstract int getAnimationRes();

    public abstract int getHintRes();

    /**
     * Inflates and binds only on the first call and returns the cached view afterwards, so buttons
     * and the touch view are wired exactly once per screen.
     */
    public View createView(LayoutInflater inflater) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), null);
            bindButtons(view.findViewById(R.id.cnt_passed));
            attachTouchView(view.findViewById(R.id.touch_canvas));
        }

        return view;
    }

    protected TouchView getTouchView() {
        return touchView;
    }

    public interface ScreenCallback {
        void setPassEnabled(boolean enabled);

        void setCountdown(int seconds);

        void prepare();

        boolean isVisible();

        void onTestComplete(TouchTestScreen screen);

        void onFailed();

        Context getContext();
    }
}
