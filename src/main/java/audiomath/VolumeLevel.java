/*
 * Example: every sample at -32768 gives sqrt(2^30) / 32768 = 1.0, and silence gives 0.
 */
package audiomath;

/**
 * The loudness of a run of 16-bit samples: their root mean square relative to full scale, 0 to 1.
 */
public final class VolumeLevel {

    private VolumeLevel() {
    }

    public static float of(short[] samples, int count) {
        return (float) (Math.sqrt(EnergyLevel.of(samples, count)) / 32768.0);
    }
}
