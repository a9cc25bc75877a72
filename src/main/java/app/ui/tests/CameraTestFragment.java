/*
 * Runs a sequence of camera tests built once the host attaches. onHostReady reads the "Cameras"
 * configuration, picks the camera API (forced by the "Api" option or chosen by Camera2 support)
 * and fills items with one entry per camera plus an optional autofocus item. onStartTests resets
 * currentIndex and posts stop(), which runs the current item if it has no result yet or shows its
 * result with retry and continue buttons; start() moves to the next item and shows the results
 * after the last one. Navigation and key events go to the current ScannerLifecycle controller
 * first, which obtainController keeps one of at a time, pausing the old one when a different type
 * is asked for.
 */
package app.ui.tests;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainActivity;

import app.scanner.ScannerHost;
import app.scanner.ScannerLifecycle;
import app.scanner.ScannerPresenter;
import app.sysinfo.CameraHelper;
import app.sysinfo.TaggedViewSet;

import camera.test.Camera2Tests;
import camera.test.CameraPreviewPage;

import app.testing.TestItem;

import app.ui.widget.ButtonBar;

import camera.AutofocusItem;
import camera.CameraDevice;
import camera.CameraTestItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment implementing the camera tests.
 */
public class CameraTestFragment extends BaseTestFragment implements
    CameraDevice.CameraListener, ScannerHost
{
    /**
     * Camera API used to build the per-camera items: API1 lists them through CameraPreviewPage,
     * API2 through Camera2Tests.
     */
    private enum Api
    {
        API1,
        API2
    }
    private View rootView;
    /**
     * Loaded from the "Auto" option of the Camera test and reported through isAutoAdvance(); this
     * class sets it nowhere else.
     */
    private boolean autoAdvance;
    private TaggedViewSet controlsPanel;
    private ButtonBar buttonBar;
    /**
     * The one controller in use; replaced in obtainController and paused and dropped in
     * onDeactivate.
     */
    private ScannerLifecycle controller;
    /**
     * Ordered tests stepped through by currentIndex; filled in onHostReady and never cleared here.
     */
    private final List<TestItem> items = new ArrayList<>();
    /**
     * Index into items of the test on screen; reset to 0 in onStartTests and moved by start,
     * tryNext and tryPrevious.
     */
    private int currentIndex;
    private final List<CameraTestItem> extraItems = new ArrayList<>();
    /**
     * Set only by the "Api" option ("api1" or "api2"); null lets currentApi decide from the
     * device.
     */
    private Api forcedApi = null;
    /**
     * Bound to the main looper, so work passed to post() runs on the UI thread whatever thread
     * posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static CameraTestFragment newInstance()
    {
        return new CameraTestFragment();
    }

    /**
     * A forced API wins; otherwise API2 needs Lollipop or later and Camera2 support, else API1.
     * For example, option "api1" on a Camera2 device still gives API1.
     */
    private Api currentApi()
    {
        if (forcedApi != null) {
            return forcedApi;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CameraHelper.supportsCamera2()) {
            return Api.API2;
        }
        return Api.API1;
    }

    private void onRetryClick(View v)
    {
        startCurrentTest();
    }

    private void onContinueClick(View v)
    {
        start();
    }

    /**
     * Reached only from the no-cameras panel: registers the Cameras area, records Missing for the
     * pass button or Failed for the fail button, then opens the results.
     */
    private void setCamerasResult(boolean missing)
    {
        final Results res = App.getInstance().getResults();
        res.associate("Cameras", "Cameras", "Camera",
            getString(R.string.area_cameras));

        final eResult result;
        if (missing) {
            result = eResult.Missing;
        } else {
            result = eResult.Failed;
        }
        res.set("Camera", result);
        getActivityHost().showResults();
    }

    private void onMissingPassClick(View v)
    {
        setCamerasResult(true);
    }

    private void onMissingFailClick(View v)
    {
        setCamerasResult(false);
    }

    @Override
    public void post(Runnable r)
    {
        handler.post(r);
    }

    /**
     * Returns a new list of the configured items followed by the flash items from
     * createFlashItem(), so callers never change either field.
     */
    @Override
    public List<TestItem> getTests()
    {
        final List<TestItem> res = new ArrayList<>(items);
        res.addAll(extraItems);
        return res;
    }

    /**
     * Load the animation for the main page
     *
     * @return animation id
     */
    @Override protected int getAnimationRes() {
        return R.raw.ani_camera;
    }

    /**
     * Get the string resource id to the hint content, to be shown along with the animation.
     *
     * @return string id
     */
    @Override protected int getHintRes() {
        return R.string.lbl_hint_camera;
    }

    /**
     * Notification about the test execution started, overridden to apply activity settings.
     */
    @Override protected void onStartTests() {
        final BaseTestFragment2.ActivityHost main = getActivityHost();
        main.setNextEnabled(true);
        main.setPrevEnabled(true);
        main.setKeepScreenOn(true);
        main.setSwipeEnabled(true);
        main.setTimeout(0);
        main.setTitleVisible(false);
        main.setBackEnabled(false);
        // With items present, stop is posted so the first test is shown after this callback
        // returns; with none nothing is posted, because stop would index an empty list.
        currentIndex = 0;
        if (items.size() > 0) {
            handler.post(this::stop);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera, null);
        controlsPanel = TaggedViewSet.findViewsByTag((ViewGroup)rootView, "controls", true);
        buttonBar = new ButtonBar(rootView.findViewById(R.id.cnt_passed),
            v -> onRetryClick(v), v -> onContinueClick(v));

        // The Camera test is configured but no items were built, so the panel lets the tester
        // record the cameras as missing or failed.
        if (items.isEmpty() && getConfiguration().hasTest("Cameras",
            "Cameras", "Camera")) {
            final View panel = rootView.findViewById(R.id.cb_no_cameras);
            panel.setVisibility(View.VISIBLE);
            panel.findViewById(R.id.btn_missing_pass).setOnClickListener(
                v -> onMissingPassClick(v));
            panel.findViewById(R.id.btn_missing_fail).setOnClickListener(
                v -> onMissingFailClick(v));
        }
        return rootView;
    }

    public void startCurrentTest()
    {
        controlsPanel.setVisibility(View.VISIBLE);
        buttonBar.hide();
        // Callers keep currentIndex inside items before calling this.
        final TestItem current = items.get(currentIndex);
        try {
            current.startTest();
            getActivityHost().setTimeout(120);

        } catch (Exception e) {
            // A test that throws on start is marked Failed, named in a toast, and start is posted
            // to move on to the next test.
            showToast(getString(R.string.msg_camera_s_failed,
                current.getTitle()));
            current.setResult(eResult.Failed);
            handler.post(this::start);
        }
        getActivityHost().setTimeout(120);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The controller follows the fragment's pause and resume only while the fragment is
        // active.
        if (!isActive()) {
            return;
        }
        if (controller != null) {
            controller.resume();
        }
    }

    /**
     * Obtain a flash item for the corresponding camera. For the same camera
     * it always returns the same instance.
     *
     * @param camera the {@link CameraDevice} instance
     * @return a flash item for the camera
     */
    @Override
    public CameraTestItem createFlashItem(CameraDevice camera) {

        // The flash item is cached on the camera, so each camera adds exactly one entry to
        // extraItems.
        final CameraTestItem existing = camera.getFlashItem();
        if (null != existing) {
            return existing;
        }

        // A new item is stored on the camera and in extraItems, so getTests reports it once per
        // camera.
        final CameraTestItem flashItem = new CameraTestItem(
            getActivity(), camera);
        camera.setFlashItem(flashItem);
        extraItems.add(flashItem);
        return flashItem;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!isActive()) {
            return;
        }
        if (controller != null) {
            controller.start();
        }
    }

    @Override
    public Handler getHandler()
    {
        return handler;
    }

    @Override
    public FragmentActivity getHostActivity()
    {
        return getActivity();
    }

    /**
     * Create the test items to be shown in the list.
     *
     * @param main reference to the parent activity
     */
    @Override protected void onHostReady(BaseTestFragment2.ActivityHost main)
    {
        super.onHostReady(main);
        // The camera count from the legacy API gates the autofocus item whichever API builds the
        // camera items.
        int numCameras = Camera.getNumberOfCameras();
        final Configuration configuration = getConfiguration();

        if (configuration.hasTest("Cameras", "Cameras",
            "Camera")) {

            // Options are read again only while autoAdvance is still false; once "Auto" has given
            // true, later calls skip this block, the "Api" option included.
            if (!autoAdvance) {

                final Configuration.Test test = configuration.getTest(
                    "Cameras", "Cameras", "Camera");
                if ((test != null) && (test.options != null)) {
                    // optBoolean falls back to the current value when "Auto" is absent.
                    autoAdvance = test.options.optBoolean("Auto", autoAdvance);
                    final String api = test.options.optString("Api");
                    if ("api1".equals(api)) {
                        forcedApi = Api.API1;
                    } else if ("api2".equals(api)) {
                        forcedApi = Api.API2;
                    }
                }
            }
            ArrayList<CameraDevice> cameras =
                new ArrayList<>();

            final Api api = currentApi();
            // API2 items need Lollipop; every other case lists the cameras through the legacy
            // preview page.
            if (Api.API2 == api && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Camera2Tests.addCameraItems(cameras, this, requireContext());
            } else {
                CameraPreviewPage.addCameraItems(cameras, this, requireContext());
            }

            items.addAll(cameras);
        }

        if (configuration.hasTest("Cameras", "Cameras",
            "Autofocus") && (numCameras > 0)) {

            // Appended after all camera items, so the autofocus test runs last.
            items.add(new AutofocusItem(this));
        }
    }

    @Override
    protected void onDeactivate()
    {
        super.onDeactivate();
        // Drops every pending post, such as a queued stop or start, so none runs on the inactive
        // fragment.
        handler.removeCallbacksAndMessages(null);
        if (controller != null) {

            // Paused before the reference is cleared, so the next obtainController builds a new
            // controller.
            controller.pause();
            controller = null;
        }
    }

    /**
     * Show the current test: run it if it has no result yet, otherwise show
     * its result with the navigation buttons.
     */
    @Override public void stop()
    {
        final TestItem current = items.get(currentIndex);
        // Unknown marks a test that has not been run yet.
        if (current.getResult() == eResult.Unknown) {

            startCurrentTest();
        } else {

            controlsPanel.setVisibility(View.GONE);
            buttonBar.showResult(current);
        }
    }

    @Override
    public void onKeyEvent(MainActivity.KeyPress keyPress)
    {
        super.onKeyEvent(keyPress);
        if (controller != null) {
            controller.onAction(keyPress);
        }
    }

    /**
     * Move to the next test, or show the results after the last one.
     */
    @Override
    public void start()
    {
        // Example: with 3 items and currentIndex 2, the index becomes 3, which is not below the
        // size, so the results are shown.
        currentIndex++;
        if (items.size() > currentIndex) {
            stop();
        } else {
            getActivityHost().showResults();
        }
    }

    /**
     * Callback to execute the "next" navigation function.
     *
     * @return false if the current test is the last one and it can't be switched further
     */
    @Override public boolean tryNext()
    {
        // The controller may take the action itself (false for next, true for previous); only then
        // is the test list left alone.
        if (controller != null && controller.onKeyEvent(false)) {
            return true;
        }
        // At the last test this returns false instead of showing results, leaving the choice to
        // the host.
        if (currentIndex + 1 >= items.size()) {
            return false;
        }
        currentIndex++;
        stop();
        return true;
    }

    /**
     * Callback to execute the "prev" navigation function.
     *
     * @return false if the current test is the first one and it can't be switched
     */
    @Override public boolean tryPrevious()
    {
        if (controller != null && controller.onKeyEvent(true)) {
            return true;
        }
        if (currentIndex == 0) {
            return false;
        }
        currentIndex--;
        stop();
        return true;
    }

    @Override
    public boolean isAutoAdvance()
    {
        return autoAdvance;
    }

    @Override
    public void onFrame(byte[] bytes)
    {
        // Do nothing
    }

    @Override
    public <T extends ScannerLifecycle> T obtainController(Class<T> t)
    {
        // A controller of the asked type is reused; any other is paused before being replaced.
        if (controller != null) {
            if (t.isInstance(controller)) {
                return t.cast(controller);
            }
            controller.pause();
        }

        // Any other class, or Camera2Tests below Lollipop, leaves controller null, and casting
        // null returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && t.equals(Camera2Tests.class)) {
            controller = new Camera2Tests(rootView, this, false);
        } else if (t.equals(CameraPreviewPage.class)) {
            controller = new CameraPreviewPage(rootView, this);
        } else if (t.equals(ScannerPresenter.class)) {
            controller = new ScannerPresenter(rootView, this);
        } else {
            controller = null;
        }
        return t.cast(controller);
    }
}
