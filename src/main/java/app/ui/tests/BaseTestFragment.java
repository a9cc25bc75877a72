/*
 * Shared lifecycle for a test page: subclasses supply their test items, an optional tutorial video
 * with a hint, and what onStartTests does. When the page activates, a tutorial is shown first if
 * the subclass gives an animation resource and the layout has a tutorial container. Tapping the
 * tutorial's button hides it and calls onStartTests; without a tutorial, onStartTests runs at
 * once. Pause and resume are forwarded to every item, and deactivation marks items still Unknown
 * as Failed.
 */
package app.ui.tests;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.sprylab.android.widget.TextureVideoView;

import java.util.List;

import app.testing.TestItem;

public abstract class BaseTestFragment extends BaseTestFragment2 {
    /**
     * Set by startTests and cleared by stopTests, so stop is sent to the items only after a start.
     */
    private boolean testsStarted = false;
    private TextureVideoView videoView;
    /**
     * Tutorial container, stored only once it has been set up with a video; when it is non-null,
     * later calls just reshow it.
     */
    private View tutorialView;

    protected final int baseValue = 0;

    public Configuration getConfiguration() {
        return App.getInstance().getConfiguration();
    }

    public abstract List<TestItem> getTests();


    protected int getAnimationRes() {
        return 0;
    }

    protected int getHintRes() {
        return 0;
    }

    protected void onStartTests() {
    }

    protected void startTests() {
        for (TestItem t : getTests()) {
            t.start();
        }
        testsStarted = true;
    }


    /**
     * Missing counts like Passed, and any other result fails the page. For results Passed and
     * Missing this gives true; for Passed and Unknown it gives false. An empty test list gives
     * true.
     */
    public boolean allPassed() {
        for (TestItem g : getTests()) {
            boolean isFailed = !g.getResult().equals(eResult.Passed) && !g.getResult().equals(eResult.Missing);
            if (isFailed) {
                return false;
            }
        }
        return true;
    }

    private void pauseVideo() {
        videoView.pause();
    }

    private static void setVideoLooping(MediaPlayer player) {
        player.setLooping(true);
    }

    private void onGotItClicked(View container, View btn) {
        container.setVisibility(View.GONE);
        pauseVideo();
        onStartTests();
    }

    /**
     * Called on deactivate, so a test the user left without finishing is recorded as Failed rather
     * than staying Unknown.
     */
    private void failUnfinished() {
        for (TestItem t : getTests()) {
            if (eResult.Unknown == t.getResult()) {
                t.setResult(eResult.Failed);
            }
        }
    }

    protected boolean isTutorialVisible() {
        return tutorialView != null && tutorialView.getVisibility() == View.VISIBLE;
    }

    /**
     * Unlocks swipe and prev/next navigation while the tutorial covers the page; back stays
     * disabled.
     */
    private void showTutorial() {
        BaseTestFragment2.ActivityHost host = getActivityHost();
        host.setKeepScreenOn(true);
        host.setPrevEnabled(true);
        host.setNextEnabled(true);
        host.setTitleVisible(true);
        host.setBackEnabled(false);
        host.setSwipeEnabled(true);
        tutorialView.setVisibility(View.VISIBLE);
        playVideo(isActive());
    }

    /**
     * When not starting, the video is paused and moved 10 ms into the clip.
     */
    private void playVideo(boolean start) {
        if (start) {
            videoView.start();
        } else {
            videoView.pause();
            videoView.seekTo(10);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (TestItem g : getTests()) {
            g.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (TestItem g : getTests()) {
            g.resume();
        }
    }

    /**
     * Returns false without a host or while the page is not active; otherwise returns whatever
     * host.bindFragment reports for this page.
     */
    protected boolean finishIfDone() {
        if (host == null) {
            return false;
        }
        if (!isActive()) {
            return false;
        }
        if (host.bindFragment(this)) {
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showTutorialIfNeeded(view);
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        failUnfinished();
        // The tutorial is made visible again so it covers the page on the next visit; playVideo
        // receives isActive() as it stands at this point.
        if (null != tutorialView)
            showTutorial();
    }

    @Override
    protected void onActivate() {
        // Start right away when no tutorial is shown.
        if (!showTutorialIfNeeded(getView())) {
            onStartTests();
        }
    }

    /**
     * Returns true when a tutorial is now visible, and onStartTests then waits for its button.
     * Returns false when the app is not running, there is no view, the layout has no tutorial
     * container, or getAnimationRes() is 0; in the last case the container is also hidden.
     */
    protected boolean showTutorialIfNeeded(View view) {
        if (!App.getInstance().isRunning()) {
            return false;
        }

        if (null != tutorialView) {
            // if we have the view then we've already been shown
            showTutorial();
            return true;
        }

        if (null == view) {
            // we won't be shown
            return false;
        }

        View cnt = view.findViewById(R.id.cnt_tutorial);
        if (null == cnt) {
            return false;
        }
        int anim = getAnimationRes();
        if (0 == anim) {
            cnt.setVisibility(View.GONE);
            return false;
        }

        videoView = cnt.findViewById(R.id.img_video);
        // The clip is addressed as an android.resource URI built from the package name and the raw
        // resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/" + anim));
        videoView.setOnPreparedListener(BaseTestFragment::setVideoLooping);
        cnt.findViewById(R.id.btn_got_it).setOnClickListener(v -> onGotItClicked(cnt, v));

        ((TextView) view.findViewById(R.id.lbl_help)).setText(getHintRes());
        // Stored before showTutorial, which reads tutorialView to make it visible.
        tutorialView = cnt;
        showTutorial();
        return true;
    }

    protected void stopTests() {
        if (!testsStarted) {
            return;
        }
        for (TestItem t : getTests()) {
            t.stop();
        }
        testsStarted = false;
    }

    protected void setFullscreenCutout(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        Window window = getActivity().getWindow();
        if (enabled) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        } else {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
        }
        // The attributes are changed in place, so they are pushed back through the window callback
        // for the new cutout mode to take effect.
        window.getCallback().onWindowAttributesChanged(window.getAttributes());
    }
}
