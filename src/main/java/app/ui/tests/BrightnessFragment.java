/*
 * Manual screen-brightness check with one BrightnessTest item. When tests start, the page goes
 * fullscreen, the brightness pulses, and yes/no controls fade in. The user's answer, given by
 * button or volume key, sets the result and asks the host to show results. If the item already has
 * a result, a result bar appears instead, whose buttons re-run the animation or return to the
 * results. Deactivation undoes fullscreen and stops the brightness animation.
 */
package app.ui.tests;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.tests.lcd.ScreenBrightnessAnimator;
import com.obdadex.nsystest.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import app.display.BrightnessTest;
import app.testing.TestItem;
import app.ui.widget.ButtonBar;

public class BrightnessFragment extends BaseTestFragment {

    private final View.OnClickListener clickListener = this::onResultClicked;
    /**
     * Created in the constructor, so the result lives as long as the fragment, across view
     * recreation.
     */
    private final TestItem testItem;
    private View controlsView;
    private ButtonBar buttonBar;
    private ScreenBrightnessAnimator brightnessAnimator;

    public BrightnessFragment() {
        testItem = new BrightnessTest();
    }

    private void onResultClicked(View v) {
        // Yes and no share this listener: btn_yes passes, and any other id fails.
        finishWithResult(v.getId() == R.id.btn_yes ? eResult.Passed : eResult.Failed);
    }

    private void onShowClicked(View v) {
        startAnimation();
    }

    private void onContinueClicked(View v) {
        closeTest();
    }

    public static BrightnessFragment newInstance() {
        return new BrightnessFragment();
    }

    private void finishWithResult(eResult result) {
        testItem.setResult(result);
        getActivityHost().showResults();
    }

    @Override
    public List<TestItem> getTests() {
        return Collections.singletonList(testItem);
    }

    @Override
    protected void onStartTests() {
        BaseTestFragment2.ActivityHost host = getActivityHost();

        // Next and prev stay disabled, so the page is left by answering or by swiping.
        host.setNextEnabled(false);

        host.setKeepScreenOn(true);
        host.setSwipeEnabled(true);
        host.setPrevEnabled(false);
        host.setTitleVisible(false);
        host.setBackEnabled(false);
        host.setTimeout(120);
        setFullscreenCutout(true);
        hideSystemUi();

        // A test answered on an earlier visit shows its result instead of pulsing again.
        if (eResult.Unknown != testItem.getResult()) {
            showResult();
        } else {
            startAnimation();
        }
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_lcd_brightness;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_lcd_brightness;
    }

    /**
     * Controls start transparent and disabled, then fade in over 1000 ms after a 3000 ms delay.
     * They accept taps only when the fade ends, so no answer can be given during the first 4
     * seconds of pulsing.
     */
    private void startAnimation() {
        buttonBar.hide();
        setAnimating(true);
        controlsView.setVisibility(View.VISIBLE);
        controlsView.setAlpha(0f);
        controlsView.setEnabled(false);
        controlsView
                .animate()
                .alpha(1f)
                .setDuration(1000)
                .setStartDelay(3000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        controlsView.setEnabled(true);
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brightness, null);
        controlsView = view.findViewById(R.id.controls);
        view.findViewById(R.id.btn_yes).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_no).setOnClickListener(clickListener);
        // The result bar's first button restarts the animation, and the second goes back to the
        // results.
        buttonBar = new ButtonBar(view.findViewById(R.id.cnt_passed), this::onShowClicked, this::onContinueClicked);
        // When the view is recreated after an answer, the result bar replaces the controls.
        if (eResult.Unknown != testItem.getResult()) {
            showResult();
        }
        return view;
    }

    private void showResult() {
        controlsView.setVisibility(View.GONE);
        buttonBar.showResult(testItem);
    }

    private void closeTest() {
        getActivityHost().showResults();
    }

    /**
     * The animator is created on first use and holds the activity through a weak reference;
     * passing false leaves the screen at full brightness instead of pulsing.
     */
    public void setAnimating(boolean animating) {
        if (null == brightnessAnimator)
            brightnessAnimator = new ScreenBrightnessAnimator(new WeakReference<>(getActivity()));

        if (animating)
            brightnessAnimator.startPulsing();
        else
            brightnessAnimator.setFullBrightness();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        setFullscreenCutout(false);
        showSystemUi();
        // Controls are made transparent while the page is away.
        controlsView.setAlpha(0f);
        if (null != brightnessAnimator)
            brightnessAnimator.stopAnimation();
    }

    @Override
    public void onKeyEvent(MainActivity.KeyPress keyPress) {
        super.onKeyEvent(keyPress);
        eResult result;
        // Volume down fails the test, volume up passes it, and other keys are ignored after super
        // has seen them.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyPress.keyCode) {
            result = eResult.Failed;
        } else if (KeyEvent.KEYCODE_VOLUME_UP == keyPress.keyCode) {
            result = eResult.Passed;
        } else {
            return;
        }
        finishWithResult(result);
    }
}
