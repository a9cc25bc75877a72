/*
 * Squares each sample as an int, at most 2^30 for -32768, and adds the squares in a long; count
 * must not exceed the array length.
 */
package audiomath;

/**
 * The energy of a run of 16-bit samples: the sum of their squares.
 */
public final class EnergySum {

    private EnergySum() {
    }

    public static long of(short[] samples, int count) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += samples[i] * samples[i];
        }
        return sum;
    }
}
