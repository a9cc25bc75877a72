/*
 * Checks ToneDetector and SilenceDetector on synthetic sine mixes sampled at 44.1 kHz and built by
 * sines().
 */
package app.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import n7.SilenceDetector;

/**
 * The signal rules of the microphone checks on recorded samples.
 */
public class ToneDetectorTest {

    /**
     * Each sample sums unit sines and divides by their count, so the peak stays within amplitude
     * times full scale; with 0.05 and three tones each tone adds at most about 546.
     */
    public static short[] sines(int count, double amplitude, double... frequencies) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            double v = 0;
            for (double f : frequencies) {
                v += Math.sin(2 * Math.PI * f * i / 44100);
            }
            samples[i] = (short) (32767 * amplitude * v / frequencies.length);
        }
        return samples;
    }

    private static boolean detect(short[] samples) {
        return new ToneDetector(44100, 0.4f, 80, 10).detect(samples, samples.length);
    }

    @Test
    public void theToneAtTheListenedFrequenciesIsDetectedForItsDuration() {
        // 4410 samples at 44.1 kHz are 100 ms, while the 2646 below are 60 ms.
        assertTrue(detect(sines(4410, 0.05, 2890, 4913, 6647)));
        // Shorter than 80 ms, or drowned in other sound, it is not.
        assertFalse(detect(sines(2646, 0.9, 2890, 4913, 6647)));
        // Eight tones share the amplitude, so each listened tone carries an eighth of it.
        short[] mixed = sines(4410, 0.9, 2890, 4913, 6647, 700, 1100, 1500, 1900, 3500);
        assertFalse(detect(mixed));
    }

    @Test
    public void silenceAndOtherTonesAreNotTheTone() {
        assertFalse(detect(new short[44100]));
        assertFalse(detect(sines(44100, 0.9, 1000)));
        // One of the three tones alone does not count as the tone.
        assertFalse(detect(sines(44100, 0.9, 2890)));
    }

    @Test
    public void silenceIsShownAfterThreeQuartersOfASecondBelowOnePercent() {
        SilenceDetector silence = new SilenceDetector(44100, 1f, 750, 10);
        short[] quiet = sines(22050, 0.008, 440);
        assertFalse(silence.isSilent(quiet, quiet.length));
        // The detector keeps state between calls: 22050 plus 13230 samples make 0.8 s of quiet at
        // 0.8% of full scale, past 750 ms, while the first 0.5 s alone is not enough.
        assertTrue(silence.isSilent(quiet, 13230));
        // At 2% of full scale even 10 ms of voice is above the one percent line.
        short[] voice = sines(441, 0.02, 440);
        assertFalse(silence.isSilent(voice, voice.length));
    }
}
