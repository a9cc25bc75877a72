/*
 * Runs the audio page of the test flow. onHostReady fills testItems from the "Audio" page of the
 * configuration, and onCreateView inflates one row per item, wiring a full auto runner to a start
 * button when configured. startAudio and stopAudio form a pair guarded by receiverRegistered, so
 * repeated resume, start or deactivate calls register and unregister the headset receiver once
 * each. Headset plugs, item state changes and selection all lead to refreshTestStates, which
 * disables microphone tests while a wired headset is in. playingIndex records the selected item so
 * that key presses execute it, and result events show a short pass or fail toast.
 */
package app.ui.tests;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainActivity;
import com.obdadex.nsystest.ui.views.AdvancedMicTest;
import com.obdadex.nsystest.ui.views.MicrophonesContainer;

import app.hwtest.HeadphoneTest;
import app.hwtest.MicTestEntry;
import app.hwtest.SpeakerTest;
import app.hwtest.VibroTest;

import app.sysinfo.CameraHelper;
import app.sysinfo.ViewUtils;

import fullauto.FullAutoController;

import autorun.FullAutoRunner;

import app.testing.TestItem;
import app.tests.TestItem2;
import testitems.TestRow;

import events.TestResultEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AudioFragment extends BaseTestFragment {

    /**
     * Dialog whose whole content is an AdvancedMicTest inflated from dialog_recorder. Overriding
     * dismiss releases that mic test whenever the dialog is dismissed.
     */
    public static class AudioDialog extends AlertDialog {

        public final AdvancedMicTest micTest;

        @SuppressLint("InflateParams")
        public AudioDialog(Context context, int themeResId) {
            super(context, themeResId);
            // Inflated with a null parent because setView supplies the container, which is why
            // InflateParams is suppressed.
            micTest = (AdvancedMicTest) LayoutInflater.from(context).inflate(R.layout.dialog_recorder, null);
            setView(micTest);
        }

        @Override
        public void dismiss() {
            // Released before the base dismiss so the recorder view is freed before the dialog
            // window goes away.
            micTest.release();
            super.dismiss();
        }
    }

    /**
     * Handles only ACTION_HEADSET_PLUG. A state extra of 0 (unplugged) or 1 (plugged) triggers a
     * refresh; a missing extra reads as -1 and is ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action would otherwise throw on equals.
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                    case 1:
                        refreshTestStates();
                        break;
                }
            }
        }
    }

    /**
     * One instance for the fragment's lifetime, so the receiver unregistered in stopAudio is the
     * same object registered in startAudio.
     */
    private final HeadsetReceiver headsetReceiver = new HeadsetReceiver();

    /**
     * Raises both the music and voice-call streams to their maximum; flag 0 shows no volume UI.
     * Runs on each start and after every speaker switch.
     */
    private void maximizeVolume() {
        AudioManager am = getAudioManager();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
    }

    private MicrophonesContainer microphonesContainer;
    /**
     * Non-null only between showDialog and dismissDialog; refreshTestStates updates its mic test
     * while it is open.
     */
    private AudioDialog dialog;
    /**
     * Also serves as the "audio running" flag that makes startAudio and stopAudio idempotent.
     */
    private boolean receiverRegistered;
    private AudioManager audioManager;
    private final List<TestItem2> testItems = new ArrayList<>();
    private FullAutoRunner autoTest;
    private View autoStartButton;
    /**
     * Index into testItems of the selected item, or -1 when none is selected; reset on every
     * onStartTests.
     */
    private int playingIndex = -1;

    /**
     * Does nothing unless startAudio ran. The flag is cleared first, so a second call returns at
     * once. It then stops item tests, the auto runner if there is one, and the app mic tester, and
     * closes any open dialog.
     */
    private void stopAudio() {
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        stopStartedTests();
        if (autoTest != null) {
            autoTest.stop();
        }
        App.getInstance().getMicTester().stop();
        // Reached only while the flag was set, so it always matches an earlier registration;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(headsetReceiver);
        dismissDialog();
    }

    private AudioManager getAudioManager() {
        // Cached on first use; it needs an attached activity from getActivity().
        if (audioManager == null) {
            FragmentActivity activity = getActivity();
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }

        return audioManager;
    }

    /**
     * Three-way result. null means the group does not list the test, and the caller then adds no
     * item. Otherwise the value is the test's "Simple" option, false when options are absent. An
     * empty configuration returns false before the group is consulted, so every probed item is
     * added, in non-simple mode.
     */
    private static Boolean readSimpleOption(Configuration configuration, Configuration.Group group, String testName) {
        if (configuration.isEmpty()) {
            return false;
        }

        Configuration.Test test = group.getTest(testName);
        if (test == null) {
            return null;
        } else {
            JSONObject options = test.options;
            if (options == null) {
                return false;
            } else {
                return options.optBoolean("Simple", false);
            }
        }
    }

    /**
     * True as soon as any item has a result other than Unknown or Missing; an empty list gives
     * false, which allows the auto run.
     */
    private boolean hasCompletedTest() {
        for (TestItem item : getTests()) {
            eResult result = item.getResult();
            if (eResult.Unknown != result && eResult.Missing != result) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item tests start and volume is maximized before the headset receiver is registered, and
     * states are refreshed once immediately so the UI matches the current plug state.
     */
    private void startAudio() {
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;

        startTests();
        maximizeVolume();
        refreshTestStates();

        FragmentActivity activity = getActivity();
        activity.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * True only after setMicrophonesContainer received a non-null container; it also gates the
     * autoStartButton update.
     */
    private boolean hasMicrophones() {
        return microphonesContainer != null;
    }

    /**
     * Wired only when autoTest exists, so the runner is never null here.
     */
    private void onStartAutoClicked(View view) {
        autoTest.start();
    }

    public static AudioFragment newInstance() {
        return new AudioFragment();
    }

    private void startAutoTestIfNeeded() {
        if (autoTest != null) {
            // Starts only with nothing finished, the host test running and no headset plugged in;
            // without an auto runner the app's mic tester starts instead.
            if (!hasCompletedTest() && getActivityHost().isTestRunning() && !isHeadsetPlugged()) {
                autoTest.start();
            }
        } else {
            App.getInstance().getMicTester().start();
        }
    }

    private void stopStartedTests() {
        stopTests();
    }

    /**
     * Each item refreshes itself first. The microphone container, an open dialog's mic test and
     * the auto-start button are then enabled only while no wired headset is reported.
     * autoStartButton is assigned in onCreateView, so the microphone branch expects the view to
     * exist.
     */
    private void refreshTestStates() {
        for (TestItem2 test : testItems) {
            test.refresh();
        }
        if (hasMicrophones()) {
            boolean isHeadsetPlugged = isHeadsetPlugged();
            microphonesContainer.setTestEnabled(!isHeadsetPlugged);
            if (dialog != null) {
                dialog.micTest.setTestEnabled(!isHeadsetPlugged);
            }
            autoStartButton.setEnabled(!isHeadsetPlugged);
        }
    }

    @Override
    public List<TestItem> getTests() {
        return new ArrayList<>(testItems);
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_audio;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_audio;
    }

    @Override
    protected void onStartTests() {
        playingIndex = -1;
        BaseTestFragment2.ActivityHost activity = getActivityHost();
        activity.setNextEnabled(true);
        activity.setPrevEnabled(true);
        activity.setKeepScreenOn(true);
        activity.setSwipeEnabled(true);
        activity.setTimeout(120);
        activity.setTitleVisible(true);
        activity.setBackEnabled(false);

        startAudio();
        startAutoTestIfNeeded();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio, null);
        LinearLayout controls = root.findViewById(R.id.controls);
        // Only items already added to testItems get rows; they are added in onHostReady.
        for (TestRow test : testItems) {
            test.createView(controls, inflater);
        }
        // The auto runner is built at most once, and only on devices with a camera. It also needs
        // the Audio/AutomatedAudio/AudioTest entry to have options with Auto true, and
        // FullAutoController.hasSupportedPair to accept the set of test kinds present, where
        // duplicate kinds collapse.
        if (autoTest == null && CameraHelper.hasCamera()) {
            Configuration configuration = getConfiguration();
            Configuration.Test test = configuration.getTest("Audio", "AutomatedAudio", "AudioTest");
            if (test != null) {
                JSONObject options = test.options;
                if (options != null) {
                    if (options.optBoolean("Auto", false)) {
                        Set connected = new HashSet<>();
                        for (TestRow item : testItems) {
                            connected.add(item.getTestKind());
                        }
                        if (FullAutoController.hasSupportedPair(connected)) {
                            // Stopping the runner also stops every item and calls finishIfDone, so
                            // ending an auto run can complete the page.
                            autoTest = new FullAutoRunner(this, new FullAutoController(connected)) {
                                @Override
                                public void stop() {
                                    super.stop();
                                    stopAllItems();
                                    finishIfDone();
                                }
                            };
                        }
                    }
                }
            }
        }

        autoStartButton = root.findViewById(R.id.btn_start_auto);
        // Without a runner the button is removed from layout; otherwise the runner draws into
        // cnt_full_auto and the button starts it.
        if (autoTest == null) {
            autoStartButton.setVisibility(View.GONE);
        } else {
            autoTest.attachView(root.findViewById(R.id.cnt_full_auto));
            autoStartButton.setOnClickListener(this::onStartAutoClicked);
            autoStartButton.setVisibility(View.VISIBLE);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Repeat calls do nothing. dismiss goes through AudioDialog, which releases the mic test, and
     * clearing the field stops refreshTestStates from reaching the closed dialog.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
    }

    public boolean isHeadsetPlugged() {
        return getAudioManager().isWiredHeadsetOn();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume.
        EventBus.getDefault().unregister(this);

        // Audio is stopped on pause only while the page is active; onDeactivate handles leaving
        // the page.
        if (isActive()) {
            stopAudio();
        }
    }

    /**
     * Test states are refreshed only when finishIfDone returns false.
     */
    public void onTestStateChanged(TestItem item) {
        if (!finishIfDone()) {
            refreshTestStates();
        }
    }

    public void setMicrophonesContainer(MicrophonesContainer value) {
        this.microphonesContainer = value;
    }

    /**
     * true selects MODE_NORMAL with speakerphone on, and false selects MODE_IN_COMMUNICATION with
     * speakerphone off; volume is maximized again after the switch.
     */
    public void setSpeakerOn(boolean speakerOn) {
        AudioManager am = getAudioManager();
        am.setMode(speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speakerOn);
        maximizeVolume();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Audio restarts only on the active page, and the auto run waits while the tutorial is
        // visible.
        if (isActive()) {
            startAudio();
            if (!isTutorialVisible()) {
                startAutoTestIfNeeded();
            }
        }
    }

    /**
     * The dialog cannot be cancelled by the user, so it closes through dismissDialog, which also
     * releases its mic test. The entry is bound before show so the view has its data when it
     * appears.
     */
    public void showDialog(MicTestEntry entry) {
        dialog = new AudioDialog(getContext(), R.style.AlertDialogStyle);
        dialog.micTest.bind(this, entry);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost activity) {
        super.onHostReady(activity);
        Configuration configuration = getConfiguration();
        FragmentActivity context = getActivity();

        Configuration.Page page = configuration.getPage("Audio");

        if (page.hasGroup("Vibro")) {
            Boolean vibroTest = readSimpleOption(configuration, page.getGroup("Vibro"), "Vibro");
            if (vibroTest != null) {
                testItems.add(new VibroTest(context, this, vibroTest));
            }
        }

        if (page.hasGroup("Speakers")) {
            Configuration.Group speakers = page.getGroup("Speakers");
            Boolean speakerTest = readSimpleOption(configuration, speakers, "Speaker");
            if (speakerTest != null) {
                // The earpiece speaker test, with false as the third argument, is skipped when the
                // is_tablet resource is true; the loudspeaker test passes true.
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    testItems.add(new SpeakerTest(context, this, false, speakerTest));
                }
            }
            Boolean loudSpeakerTest = readSimpleOption(configuration, speakers, "LoudSpeaker");
            if (loudSpeakerTest != null) {
                testItems.add(new SpeakerTest(context, this, true, loudSpeakerTest));
            }
            Boolean headphones = readSimpleOption(configuration, speakers, "Headphones");
            if (headphones != null) {
                testItems.add(new HeadphoneTest(context, this, headphones));
            }
        }

        if (page.hasGroup("Microphones")) {
            PackageManager pm = context.getPackageManager();
            // Microphone entries ignore per-test options and need only the group plus
            // FEATURE_MICROPHONE; they record from the MIC and CAMCORDER sources.
            if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                testItems.add(new MicTestEntry(context, this, "PhoneMic", getString(R.string.test_phone_mic), MediaRecorder.AudioSource.MIC));
                testItems.add(new MicTestEntry(context, this, "VideoMic", getString(R.string.test_camcorder_mic), MediaRecorder.AudioSource.CAMCORDER));
            }
        }
    }

    // Switching is refused while another item is still playing or being selected
    public boolean selectTest(TestItem2 item) {
        // Returns false and keeps the current selection while another item is in playing or select
        // mode; reselecting the current item always passes. Example: with item 2 playing,
        // selecting item 0 returns false; once item 2 leaves those modes, item 0 is selected and
        // playingIndex becomes 0. An item not in the list gives index -1 and deselects all.
        if (-1 != playingIndex) {
            TestItem2 playingItem = testItems.get(playingIndex);
            if (playingItem != item) {
                if (TestItem2.TestMode.playing == playingItem.getMode() || TestItem2.TestMode.select == playingItem.getMode()) {
                    return false;
                }
            }
        }

        playingIndex = testItems.indexOf(item);
        for (TestItem2 x : testItems) {
            x.setSelected(x == item);
        }
        return true;
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        stopAudio();
    }

    /**
     * Called by the auto runner's stop override.
     */
    public void stopAllItems() {
        for (TestItem2 item : testItems) {
            item.stop();
        }
    }

    @Override
    public void onKeyEvent(MainActivity.KeyPress key) {
        // Keys are ignored with no selection or while the selected item is busy, and in that case
        // the base handler is not called either.
        if (-1 == playingIndex || testItems.get(playingIndex).isBusy()) {
            return;
        }

        testItems.get(playingIndex).execute();
        super.onKeyEvent(key);
    }

    @Override
    public boolean tryNext() {
        return super.tryNext();
    }

    @Override
    public boolean tryPrevious() {
        return super.tryPrevious();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TestResultEvent event) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast toast = ViewUtils.makeResultToast(activity, event.passed ? eResult.Passed : eResult.Failed);
        toast.getView().postDelayed(toast::cancel, 750);
    }
}
