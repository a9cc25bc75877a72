/*
 * Precomputes one coefficient per frequency, then analyze runs a separate pass over the samples
 * for each. count must not exceed samples.length, and out needs one slot per frequency.
 */
package dsp;

/**
 * Measures the power of a signal at a few fixed frequencies (Goertzel). The power of a frequency is
 * the squared amplitude of its sine relative to full scale, so a full-scale sine gives 1.
 */
public final class FrequencyAnalyzer {

    private final double[] coefficients;

    public FrequencyAnalyzer(int sampleRate, double[] frequencies) {
        coefficients = new double[frequencies.length];
        // The coefficient is 2cos(2πf/fs); e.g. 1000 Hz at a sample rate of 44100 Hz gives about
        // 1.980.
        for (int i = 0; i < frequencies.length; i++)
            coefficients[i] = 2 * Math.cos(2 * Math.PI * frequencies[i] / sampleRate);
    }

    /**
     * Fills out[i] with the power at the i-th frequency over the first count samples.
     */
    public void analyze(short[] samples, int count, double[] out) {
        for (int i = 0; i < coefficients.length; i++) {
            double c = coefficients[i], s1 = 0, s2 = 0;
            for (int n = 0; n < count; n++) {
                // Scaling the samples to -1..1 makes the power relative to full scale.
                double s0 = samples[n] / 32768.0 + c * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            // The squared magnitude times 4/count² gives the squared amplitude; a count of 0
            // yields 0 instead of dividing by zero.
            out[i] = count == 0 ? 0 : (s1 * s1 + s2 * s2 - c * s1 * s2) * 4 / ((double) count * count);
        }
    }
}
