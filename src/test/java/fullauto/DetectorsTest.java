/*
 * Drives the automated run's ToneDetector and VibroDetector under Robolectric by feeding them
 * synthetic sample frames. It checks their answers and their effect on the audio mode, the
 * speakerphone, played tracks and the vibrator. Detectors post work to the main looper: feed idles
 * it after each batch, while hear leaves that work queued. This lets a test close a detector
 * before its output has started. The tone test covers a quiet room, a room already loud while
 * measuring, the quieter earpiece and an early close. The vibration test covers a buzz that must
 * persist.
 */
package fullauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.audio.ToneDetectorTest;

/**
 * The automated run's detectors: each measures its baseline for 0.75 s, then starts its output
 * and reports the signal only well above that baseline.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    /**
     * The owner every detector here is built with, created over an empty set.
     */
    private final FullAutoController owner = new FullAutoController(Collections.emptySet());
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Hands the frames to the detector without running what it posts to the main thread.
     */
    private static boolean hear(FullAutoController.Detector detector, short[] samples, int frames) {
        boolean detected = false;
        for (int i = 0; i < frames; i++) {
            // Only the last frame's answer is kept, so a detection on an earlier frame that is
            // gone by the last one returns false.
            detected = detector.onSamples(samples, samples.length,
                    FullAutoController.StepResult.create(FullAutoController.MicSource.PhoneMic, FullAutoController.OutputType.LoudSpeaker, false));
        }
        return detected;
    }

    private boolean feed(FullAutoController.Detector detector, short[] samples, int frames) {
        boolean detected = hear(detector, samples, frames);
        // Runs what the detector posted, such as switching the speakerphone on or starting its
        // output, before the caller asserts on it.
        ShadowLooper.idleMainLooper();
        return detected;
    }

    private static short[] tone(double amplitude) {
        // The tone every ToneDetector check feeds, scaled by the given amplitude.
        return ToneDetectorTest.sines(22050, amplitude, 2890, 4913, 6647);
    }

    @Test
    public void theToneCountsOnlyFarAboveTheNoiseBeforeIt() throws Exception {
        ToneDetector quietRoom = new ToneDetector(owner, FullAutoController.OutputType.LoudSpeaker);
        // Two frames of a faint single sine form the quiet baseline: no detection yet, and the
        // loud speaker path has been switched on.
        assertFalse(feed(quietRoom, ToneDetectorTest.sines(22050, 0.001, 3000), 2));
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(feed(quietRoom, tone(1.0), 1));
        quietRoom.close();
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isSpeakerphoneOn());

        // A tone already there while it measures is not the one it plays.
        ToneDetector loudRoom = new ToneDetector(owner, FullAutoController.OutputType.LoudSpeaker);
        feed(loudRoom, tone(1.0), 2);
        // The baseline already held the tone at this level, so the same level is not far enough
        // above it to count.
        assertFalse(feed(loudRoom, tone(1.0), 3));
        loudRoom.close();

        // The earpiece is quieter: it needs far less over its baseline.
        ToneDetector earpiece = new ToneDetector(owner, FullAutoController.OutputType.Speaker);
        feed(earpiece, tone(0.05), 2);
        // The earpiece path puts audio into communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // A 0.3 tone over a 0.05 baseline is enough for the earpiece, while the loud speaker case
        // above used 1.0 over a faint 0.001 sine.
        assertTrue(feed(earpiece, tone(0.3), 1));
        earpiece.close();

        // Closed as tuning ends, before its tone has started: the tone starts, then stops.
        List<AudioTrack> tracks = new ArrayList<>();
        // Records every track that receives audio data, so the test can reach tracks a closed
        // detector started.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        ToneDetector closed = new ToneDetector(owner, FullAutoController.OutputType.LoudSpeaker);
        // hear leaves the posted start unrun, so close runs before the tone has begun.
        hear(closed, ToneDetectorTest.sines(22050, 0.001, 3000), 2);
        closed.close();
        ShadowLooper.idleMainLooper();
        // The tone was still started after close, and every such track must end stopped.
        assertFalse(tracks.isEmpty());
        for (AudioTrack track : tracks) {
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        }
    }

    @Test
    public void vibrationCountsWhenLouderThanTheNoiseForThreeQuartersOfASecond() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The buzz below uses the same sine at twice this amplitude.
        short[] noise = ToneDetectorTest.sines(11025, 0.01, 200);
        VibroDetector detector = new VibroDetector(owner);
        // Three noise frames set the baseline and leave the vibrator running.
        assertFalse(feed(detector, noise, 3));
        assertTrue(shadowOf(vibrator).isVibrating());
        short[] buzz = ToneDetectorTest.sines(11025, 0.02, 200);
        // Three buzz frames and then a noise frame report nothing, yet the next buzz frame is
        // detected, so the noise frame did not restart the count from zero.
        assertFalse(feed(detector, buzz, 3));
        assertFalse(feed(detector, noise, 1));
        assertTrue(feed(detector, buzz, 1));
        detector.close();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(vibrator).isVibrating());

        // Closed as tuning ends, before the vibration has started: it never runs on.
        VibroDetector closed = new VibroDetector(owner);
        // Noise only, with the posted start still queued when close runs; after idling, the
        // vibrator stays off.
        hear(closed, noise, 3);
        closed.close();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
