/*
 * Drives the Audio page under Robolectric through MainScreen, tapping rows, answers and headers
 * and checking results, sound routing and hints. The microphones read from the Mic source, and
 * every write to an AudioTrack is captured so that they can hear the page's own tone. The newest
 * MediaPlayer is tracked so tests can inspect the clip in play. Each test opens the screen with a
 * PIN and closes it when done.
 */
package app.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainScreen;
import com.obdadex.nsystest.ui.views.AdvancedMicTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.testing.TestItem;
import app.tests.TestItem2;

/**
 * The Audio page through the main screen. PIN 91201: vibration, earpiece, loudspeaker ("Simple"),
 * headphones and both microphones; PIN 91202 adds the automated run. The microphones hear what
 * the test feeds them, paced at ten times real time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {
    /**
     * Row positions on a phone; on a tablet the earpiece row is absent and the later rows move up
     * by one.
     */
    private static final int VIBRO = 0, EARPIECE = 1, LOUDSPEAKER = 2, HEADPHONES = 3, PHONE_MIC = 4, VIDEO_MIC = 5;

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * The app's recording code reads from this once setUp installs it.
     */
    private final Mic mic = new Mic();
    /**
     * Shadow of the most recently created MediaPlayer, replaced each time the page makes a new
     * one.
     */
    private ShadowMediaPlayer clip;

    /**
     * The microphones: the signal set by the test, else the tone track while it plays, else a buzz
     * while the phone vibrates, else silence. Reads wait while it is not listening, and for the
     * main thread to catch up.
     */
    private final class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * volatile so a value set by the test or by the track listener is seen at once by the
         * reading thread.
         */
        volatile short[] signal;
        volatile AudioTrack track;
        volatile short[] played;
        volatile boolean listening = true;
        /**
         * The read position carries across calls, so a periodic signal continues seamlessly from
         * one buffer to the next.
         */
        private int pos;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            try {
                do {
                    // Sleeps a tenth of the buffer's real duration: 4410 samples, 100 ms of sound,
                    // take 10 ms.
                    Thread.sleep(size * 100L / 44100);
                } while (!listening);
                // What the main thread was asked to play or vibrate has started once it runs a
                // later task.
                CountDownLatch later = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(later::countDown);
                // The wait gives up after two seconds, and the read goes on either way.
                later.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the read still returns data.
                Thread.currentThread().interrupt();
            }
            short[] s = signal;
            AudioTrack t = track;
            // The captured track is heard only while it reports playing, so a stopped tone falls
            // back to the buzz or silence.
            if (s == null && t != null && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                s = played;
            }
            if (s == null) {
                // The buzz alternates 3000 and 0 from sample to sample; with the motor off both
                // values are 0.
                s = new short[]{shadowOf(vibrator).isVibrating() ? (short) 3000 : 0, 0};
            }
            for (int i = 0; i < size; i++) {
                // The index wraps around, so a one-element signal repeats its sample through the
                // whole buffer.
                buffer[offset + i] = s[pos++ % s.length];
            }
            // Always reports the full request as read.
            return size;
        }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Every clip reports a length of 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Keeps only the latest player, which is why tests copy clip before a tap that might
        // replace it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clip = shadow);
        ShadowAudioRecord.setSource(mic);
        // Each write replaces the captured samples, so the microphones hear the most recent
        // buffer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            mic.played = samples(data);
            mic.track = track;
        });
    }

    private static short[] samples(byte[] data) {
        short[] samples = new short[data.length / 2];
        // The data is read as 16-bit little-endian samples: an odd trailing byte is dropped, and
        // bytes 0x01 0x02 become 513.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    private short[] tone() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.tones)) {
            // Every byte of the raw resource is read as sample data.
            return samples(in.readAllBytes());
        }
    }

    private static List<TestItem2> rows(MainScreen screen) {
        List<TestItem2> rows = new ArrayList<>();
        // Fails with ClassCastException if the page is not an AudioFragment or a row is not a
        // TestItem2.
        for (TestItem item : ((AudioFragment) screen.page()).getTests()) {
            rows.add((TestItem2) item);
        }
        return rows;
    }

    private static void tap(TestItem2 row) {
        row.getViewHolder().view.performClick();
        // Runs the work the click posted to the main thread before the test looks at the result.
        ShadowLooper.idleMainLooper();
    }

    private static ViewGroup answers(TestItem2 row) {
        return row.getViewHolder().view.findViewById(R.id.cnt_answers);
    }

    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Picks the instrument of the clip that plays, or another.
     */
    private void pickInstrument(TestItem2 row, boolean right) {
        String clipName = app.getResources().getResourceEntryName(clip.getSourceResId());
        // Clip names starting with drums or guitar map to those icons; any other clip counts as
        // piano.
        int instrument = clipName.startsWith("drums") ? R.drawable.ic_drum
                : clipName.startsWith("guitar") ? R.drawable.ic_guitar : R.drawable.ic_piano;
        ViewGroup answers = answers(row);
        assertEquals(3, answers.getChildCount());
        for (int i = 0; i < 3; i++) {
            // With right true this takes the first answer showing the clip's instrument, with
            // right false the first showing another; if none qualifies, nothing is clicked.
            if ((icon(answers.getChildAt(i)) == instrument) == right) {
                answers.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    private void plugHeadset(boolean plugged) {
        // Both the AudioManager flag and the broadcast are set, so polled state and receivers
        // agree.
        audio.setWiredHeadsetOn(plugged);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        // Lets the broadcast's receivers run before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void vibrationPulsesThenTheUserPicksHowManyHeFelt() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            TestItem2 vibro = rows(screen).get(VIBRO);
            tap(vibro);
            // Android patterns begin with an off delay followed by on/off pairs, so 7 entries hold
            // 3 pulses, the last off being the 500 ms tail.
            long[] pattern = shadowOf(vibrator).getPattern();
            int pulses = (pattern.length - 1) / 2;
            assertEquals(500, pattern[pattern.length - 1]);
            assertTrue(vibro.isBusy());
            ViewGroup answers = answers(vibro);
            assertEquals(R.drawable.ic_vibro1, icon(answers.getChildAt(0)));
            // Answer i stands for i+1 pulses, so the right answer sits at index pulses - 1.
            answers.getChildAt(pulses - 1).performClick();
            assertEquals(eResult.Passed, vibro.getResult());
            // The answer settles the row at once, with no looper idle needed.
            assertFalse(vibro.isBusy());
        }
    }

    @Test
    public void speakersPlayAnInstrumentAndLeavingThePageStopsAllSound() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            List<TestItem2> rows = rows(screen);
            tap(rows.get(EARPIECE));
            // The earpiece route is communication mode with the speakerphone off.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
            assertFalse(audio.isSpeakerphoneOn());
            assertTrue(clip.isReallyPlaying());
            // While it waits for the answer, no other row starts.
            ShadowMediaPlayer earpieceClip = clip;
            tap(rows.get(LOUDSPEAKER));
            // No new player was created, so the loudspeaker did not start.
            assertEquals(earpieceClip, clip);
            pickInstrument(rows.get(EARPIECE), true);
            assertEquals(eResult.Passed, rows.get(EARPIECE).getResult());

            // "Simple": the loudspeaker only asks whether it was heard.
            tap(rows.get(LOUDSPEAKER));
            assertTrue(audio.isSpeakerphoneOn());
            ViewGroup answers = answers(rows.get(LOUDSPEAKER));
            // Its answers are plain text buttons, the second one being No.
            assertEquals("No", ((TextView) answers.getChildAt(1)).getText().toString());
            answers.getChildAt(1).performClick();
            assertEquals(eResult.Failed, rows.get(LOUDSPEAKER).getResult());

            plugHeadset(true);
            tap(rows.get(LOUDSPEAKER));
            assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_headset_plugged)));
            // With a headset plugged, the loudspeaker only shows a toast and keeps its question
            // hidden.
            assertEquals(View.GONE, rows.get(LOUDSPEAKER).getViewHolder().view.findViewById(R.id.cnt_question).getVisibility());
            plugHeadset(false);

            tap(rows.get(LOUDSPEAKER));
            ShadowMediaPlayer playing = clip;
            // While the loudspeaker plays, the microphone tester is running too.
            assertTrue(app.getMicTester().isRunning());
            screen.activity.showResults();
            ShadowLooper.idleMainLooper();
            // Leaving for the results releases the player and stops the microphone tester.
            assertEquals(ShadowMediaPlayer.State.END, playing.getState());
            assertFalse(app.getMicTester().isRunning());
        }
    }

    @Test
    public void headphonesPlayEachEarAndPassOnlyWithBoth() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            List<TestItem2> rows = rows(screen);
            // The microphone section header, found by its view tag.
            View header = screen.page().getView().findViewWithTag("Mics");
            TestItem2 headphones = rows.get(HEADPHONES);
            tap(headphones);
            assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_headset_not_plugged)));
            // Without a headset, the row only shows a toast and stays dimmed at half alpha.
            assertEquals(0.5f, headphones.getViewHolder().view.getAlpha(), 0);

            plugHeadset(true);
            assertEquals(1f, headphones.getViewHolder().view.getAlpha(), 0);
            // Plugging swaps which rows are dimmed: the headphones come up and the earpiece drops
            // to half alpha.
            assertEquals(0.5f, rows.get(EARPIECE).getViewHolder().view.getAlpha(), 0);
            assertEquals(app.getString(R.string.msg_headset_plugged),
                    ((TextView) header.findViewById(R.id.lbl_hint)).getText().toString());

            tap(headphones);
            // The right ear plays first, with volume 1 on the right channel only.
            assertEquals(0f, clip.getLeftVolume(), 0);
            assertEquals(1f, clip.getRightVolume(), 0);
            pickInstrument(headphones, false);
            // Advances the paused main looper by 300 ms so that work scheduled in that window,
            // here the switch to the other ear, runs.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(1f, clip.getLeftVolume(), 0);
            assertEquals(0f, clip.getRightVolume(), 0);
            pickInstrument(headphones, true);
            // One wrong ear is enough to fail the row.
            assertEquals(eResult.Failed, headphones.getResult());
        }
    }

    /**
     * Robolectric's AudioTrack takes bytes only; the recorder plays back 16-bit samples.
     */
    @Implements(AudioTrack.class)
    public static class ShadowShortsTrack extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Reports every sample as written without keeping any of them.
            return size;
        }
    }

    @Test
    @Config(shadows = ShadowShortsTrack.class)
    public void microphonesHearTheToneAndTheRecorderPlaysBack() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            List<TestItem2> rows = rows(screen);
            TestItem2 phoneMic = rows.get(PHONE_MIC), videoMic = rows.get(VIDEO_MIC);
            ViewGroup section = screen.page().getView().findViewWithTag("Mics");
            // The page starts the check; it listens until the tone comes.
            assertTrue(app.getMicTester().isRunning());
            // The tone resource becomes the microphone signal, and both microphone rows should
            // pass on it.
            mic.signal = tone();
            MainScreen.waitFor(() -> videoMic.getResult() == eResult.Passed && phoneMic.getResult() == eResult.Passed);
            // The header's result icon follows its rows.
            assertEquals(R.drawable.ic_check_passed, icon(section.getChildAt(0).findViewById(R.id.img_result)));

            // The header runs it again.
            mic.signal = new short[1];
            // With the signal set to one repeated zero, the header click resets the rows, and the
            // rerun hears silence until the tone is fed again.
            section.getChildAt(0).performClick();
            // The reset shows at once, before any listening.
            assertEquals(eResult.Unknown, phoneMic.getResult());
            mic.signal = tone();
            MainScreen.waitFor(() -> videoMic.getResult() == eResult.Passed && phoneMic.getResult() == eResult.Passed);

            mic.signal = new short[1];
            tap(phoneMic);
            // Tapping a microphone row opens the recorder dialog.
            AudioFragment.AudioDialog dialog = (AudioFragment.AudioDialog) ShadowDialog.getLatestDialog();
            AdvancedMicTest recorder = dialog.micTest;
            TextView hint = recorder.findViewById(R.id.lbl_hint);
            View fab = recorder.findViewById(R.id.fab_record);
            fab.performClick();
            // Recording silence shows the Silence hint; the tone clears it.
            MainScreen.waitFor(() -> hint.getText().toString().equals("Silence"));
            mic.signal = tone();
            MainScreen.waitFor(() -> hint.getText().toString().isEmpty());
            fab.performClick();
            // Stopping the recording offers playback, and playing offers stop.
            MainScreen.waitFor(() -> hint.getText().toString().equals("Press to play"));
            fab.performClick();
            assertEquals("Press to stop", hint.getText().toString());
            // No fails the row, closes the dialog and turns the header icon to failed, even though
            // the video microphone passed.
            recorder.findViewById(R.id.btn_no).performClick();
            assertEquals(eResult.Failed, phoneMic.getResult());
            assertFalse(dialog.isShowing());
            assertEquals(R.drawable.ic_check_failed, icon(section.getChildAt(0).findViewById(R.id.img_result)));
        }
    }

    /**
     * Microphones that fail to open, as an unavailable source does.
     */
    @Implements(AudioRecord.class)
    public static class ShadowUnavailableMic {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size, so only the setup step fails.
            return 4096;
        }

        /**
         * Robolectric matches this by name and parameter types, so the list must be the
         * framework's for the SDK under test.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferSize, int[] sessionId, Parcel source,
                long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            // ERROR leaves the record uninitialised, which the page reports as Missing.
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableMic.class)
    public void microphonesThatCannotBeOpenedAreMissing() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            List<TestItem2> rows = rows(screen);
            MainScreen.waitFor(() -> rows.get(PHONE_MIC).getResult() == eResult.Missing
                    && rows.get(VIDEO_MIC).getResult() == eResult.Missing);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletsHaveNoEarpieceTest() throws Exception {
        try (MainScreen screen = MainScreen.open("91201", null)) {
            List<TestItem2> rows = rows(screen);
            // sw600dp gives the tablet layout: five rows, with LoudSpeaker where the earpiece row
            // would be.
            assertEquals(5, rows.size());
            assertEquals("LoudSpeaker", rows.get(EARPIECE).getKey());
        }
    }

    @Test
    public void theAutomatedRunTriesEachOutputOnEachMicrophone() throws Exception {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers camera 0 with default characteristics before the page opens.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The page starts the run; the microphones hear nothing until the screen is up.
        mic.listening = false;
        // Reads block while listening is false, so the run hears nothing until the screen's start
        // state has been checked.
        try (MainScreen screen = MainScreen.open("91202", null)) {
            View panel = screen.page().getView().findViewById(R.id.cnt_full_auto);
            assertEquals(View.VISIBLE, screen.page().getView().findViewById(R.id.btn_start_auto).getVisibility());
            // It started with the page: vibration first, on the phone microphone.
            mic.listening = true;
            MainScreen.waitFor(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals(R.drawable.ic_vibro_120dp, icon(panel.findViewById(R.id.img_output)));
            // All passed, so the page moves on to the results.
            MainScreen.waitFor(() -> screen.pageIndex() == 1);
            // Results are read by key from the app's shared store.
            for (String key : new String[]{"Vibro", "LoudSpeaker", "PhoneMic", "VideoMic"}) {
                assertEquals(key, eResult.Passed, app.getResults().get(key).value);
            }
            // A result toast per pair, then the page's own pass.
            int passed = 0;
            for (Toast toast : shadowOf(app).getShownToasts()) {
                // Result toasts carry an ImageView as their view; text toasts are skipped.
                if (toast.getView() instanceof ImageView) {
                    assertEquals(R.drawable.ic_check_passed_big, icon(toast.getView()));
                    passed++;
                }
            }
            assertEquals(5, passed);
        }
    }
}
