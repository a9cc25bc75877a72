/*
 * Keeps running state across isSilent calls, so one instance should follow one stream.
 */
package n7;

/**
 * Tells silence in recorded 16-bit samples: the input is silent once every window of windowMs has
 * stayed below maxLevel percent of full scale (root mean square) for minDurationMs in a row.
 */
public class SilenceDetector {

    private final double maxLevel;
    private final int minDurationMs, windowMs;
    private final int windowSize;
    private double energy;
    private int filled, quietMs;

    public SilenceDetector(int sampleRate, float maxLevel, int minDurationMs, int windowMs) {
        // Converts a percentage into sample units: 1% becomes 327.68.
        this.maxLevel = maxLevel / 100.0 * 32768;
        this.minDurationMs = minDurationMs;
        this.windowMs = windowMs;
        // Samples per window, e.g. 44100 Hz and 20 ms give 882; a result of 0 never completes a
        // window, so quietMs stays 0.
        this.windowSize = sampleRate * windowMs / 1000;
    }

    /**
     * Takes the next samples; true while the input has been silent long enough.
     */
    public boolean isSilent(short[] samples, int count) {
        for (int i = 0; i < count; i++) {
            energy += samples[i] * samples[i];
            if (++filled == windowSize) {
                // Each full window adds windowMs or resets the count to 0. Energy and fill carry
                // over between calls, so chunk sizes don't matter; e.g. 500 ms with 20 ms windows
                // needs 25 quiet windows in a row.
                quietMs = Math.sqrt(energy / windowSize) < maxLevel ? quietMs + windowMs : 0;
                energy = 0;
                filled = 0;
            }
        }
        return quietMs >= minDurationMs;
    }
}
