/*
 * Averages EnergySum over count samples; a count of 0 gives 0 rather than dividing by zero.
 * Example: samples 3 and -4 give a sum of 25 and a level of 12.5.
 */
package audiomath;

/**
 * The energy per sample of a run of 16-bit samples, in the units of EnergySum.
 */
public final class EnergyLevel {

    private EnergyLevel() {
    }

    public static double of(short[] samples, int count) {
        return count == 0 ? 0 : (double) EnergySum.of(samples, count) / count;
    }
}
