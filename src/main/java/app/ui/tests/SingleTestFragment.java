/*
 * Wraps a single TouchTestScreen that a subclass assigns to test. The screen builds the view and
 * calls back through ScreenCallback. On completion a result toast shows, and 1.5 s later the page
 * asks the host to show results. A Handler made in onCreateView carries that delay; deactivation
 * stops the test and drops the pending callback.
 */
package app.ui.tests;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdadex.nsystest.model.eResult;

import java.util.Collections;
import java.util.List;

import app.testing.TestItem;
import app.touchtest.TouchTestScreen;
import app.sysinfo.ViewUtils;

/**
 * Page wrapping one TouchTestScreen, set by the subclass. Without one (the test is not
 * configured) the page stays empty.
 */
public abstract class SingleTestFragment extends BaseTestFragment implements TouchTestScreen.ScreenCallback {

    /**
     * Null when the subclass did not configure a test; getTests then returns an empty list and the
     * view is blank.
     */
    protected TouchTestScreen test;
    private Handler handler;

    @Override
    public List<TestItem> getTests() {
        return test == null ? Collections.emptyList() : Collections.singletonList(test);
    }

    @Override
    protected int getAnimationRes() {
        return test.getAnimationRes();
    }

    @Override
    protected int getHintRes() {
        return test.getHintRes();
    }

    @Override
    protected void onStartTests() {
        startTests();
        BaseTestFragment2.ActivityHost host = getActivityHost();

        host.setNextEnabled(true);
        host.setPrevEnabled(true);
        host.setKeepScreenOn(true);
        host.setSwipeEnabled(true);
        host.setTimeout(120);
        host.setTitleVisible(true);
        if (test != null) {
            test.finishTest();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with the view, so the delayed result step runs on the thread that created the
        // view.
        handler = new Handler();
        return test == null ? new View(inflater.getContext()) : test.createView(inflater);
    }

    @Override
    public void setCountdown(int seconds) {
        getActivityHost().setTimeout(seconds);
    }

    /**
     * The page has no pass control of its own, so there is nothing to switch.
     */
    @Override
    public void setPassEnabled(boolean enabled) {
    }

    @Override
    public void prepare() {
        getActivityHost().setKeepScreenOn(false);

    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        stopTests();
        // Drops the pending delayed result step so it does not run after the page is left.
        handler.removeCallbacksAndMessages(null);
        setPassEnabled(false);
    }

    @Override
    public void onTestComplete(TouchTestScreen test) {
        BaseTestFragment2.ActivityHost host = getActivityHost();

        showResult(test.getResult());
        host.setKeepScreenOn(false);

        // Screen-on is released while the toast shows and turned back on when the delayed step
        // runs, 1500 ms later.
        handler.postDelayed(() -> onResultDelayed(host), 1500);
    }

    private void onResultDelayed(BaseTestFragment2.ActivityHost host) {
        host.setKeepScreenOn(true);
        onFailed();
    }

    @Override
    public void onFailed() {
        // Without a host there is nowhere to show results, so the call does nothing.
        if (getActivityHost() == null){
            return;
        }
        getActivityHost().setKeepScreenOn(true);
        getActivityHost().showResults();
    }

    private void showResult(eResult result) {
        ViewUtils.makeResultToast(getActivity(), result);
    }
}
