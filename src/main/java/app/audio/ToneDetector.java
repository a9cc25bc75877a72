/*
 * Copies recorded samples into a fixed-length window and checks each full window for the three
 * listed frequencies against its total power. Consecutive tone windows add up their length, any
 * other window resets the run, and detect reports true once the run reaches the minimum duration.
 * The fill position and run length carry over between detect calls, so one window may span two
 * buffers.
 */
package app.audio;

import dsp.FrequencyAnalyzer;

/**
 * Detects the test tone (the three frequencies of raw/tones) in recorded 16-bit samples: the tone
 * is found once its frequencies, each counted as the weakest of them, carry at least minRatio of
 * the signal's power in every window of windowMs for minDurationMs in a row.
 */
public class ToneDetector {

    private static final double[] FREQUENCIES = {2890D, 4913D, 6646.999999999999D};

    private final FrequencyAnalyzer analyzer;
    private final float minRatio;
    private final int minDurationMs, windowMs;
    private final short[] window;
    private final double[] power = new double[FREQUENCIES.length];
    private int filled, toneMs;

    public ToneDetector(int sampleRate, float minRatio, int minDurationMs, int windowMs) {
        this.analyzer = new FrequencyAnalyzer(sampleRate, FREQUENCIES);
        this.minRatio = minRatio;
        this.minDurationMs = minDurationMs;
        this.windowMs = windowMs;
        // Window length in samples; for example 8000 Hz and 50 ms give 400.
        this.window = new short[sampleRate * windowMs / 1000];
    }

    public boolean detect(short[] buffer, int count) {
        for (int i = 0; i < count; i++) {
            window[filled++] = buffer[i];
            if (filled == window.length) {
                filled = 0;
                // With 50 ms windows and a 200 ms minimum, four tone windows in a row are needed;
                // samples after that point in the buffer are left unread and toneMs keeps its
                // value.
                toneMs = isTone() ? toneMs + windowMs : 0;
                if (toneMs >= minDurationMs)
                    return true;
            }
        }
        return false;
    }

    private boolean isTone() {
        // Twice the mean square is the summed power of the window's sines, in the analyzer's units.
        double energy = 0;
        for (short s : window)
            energy += (s / 32768.0) * (s / 32768.0);
        energy = 2 * energy / window.length;
        analyzer.analyze(window, window.length, power);
        // Each frequency counts only as much as the weakest, so all three must be there.
        double weakest = power[0];
        for (double p : power)
            weakest = Math.min(weakest, p);
        // energy > 0 keeps a silent window from passing as 0 >= 0; for example, with minRatio 0.5
        // and energy 0.3 the weakest power must reach 0.05.
        return energy > 0 && weakest * power.length >= minRatio * energy;
    }
}
