/*
 * Detects phone vibration in microphone samples. It measures background energy over the first
 * 33075 samples (0.75 s at 44100 Hz), then starts vibration on the main thread and looks for a
 * read whose energy exceeds the baseline average times π.
 */
package fullauto;

import android.content.Context;
import android.os.Vibrator;

import audiomath.EnergyLevel;
import audiomath.EnergySum;

import com.obdadex.nsystest.App;

class VibroDetector implements FullAutoController.Detector {
    private final FullAutoController owner;
    private long energySum = 0;
    private double averageEnergy = 0d;
    private int sampleCount = 0, vibratingSampleCount = 0;
    private final Vibrator vibrator;
    private boolean vibrating, detected = false;

    public VibroDetector(FullAutoController fullAutoController) {
        this.owner = fullAutoController;
        vibrator = (Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void startVibration() {
        // The pattern has no initial delay and one 44100 ms on segment, and repeats from index 1,
        // so the phone vibrates until close cancels it.
        vibrator.vibrate(new long[]{0, 44100}, 1);
        vibrating = true;
    }

    private void postStart() {
        owner.postToMain(this::startVibration);
    }

    @Override
    public boolean onSamples(short[] samples, int count, FullAutoController.StepResult step) {
        if (sampleCount < 33075) {
            long energy = EnergySum.of(samples, count);
            energySum += energy;
            sampleCount += count;
            // Набрали достаточно для оценки уровня шума
            if (sampleCount >= 33075) {
                // The average is per sample, dividing by the sample count rather than by the
                // number of reads.
                averageEnergy = ((double) energySum) / sampleCount;
                postStart();
            }
            return false;
        }
        // vibrating is set on the main thread; reads before it is set are not counted toward
        // vibratingSampleCount.
        if (!vibrating) {
            return false;
        }

        double energy = EnergyLevel.of(samples, count);
        vibratingSampleCount += count;
        // Only the current read decides. With the controller's 77175-sample cap after the
        // 33075-sample baseline, roughly 44100 samples remain, so a pass needs a loud read in
        // about the last quarter second.
        detected = energy > averageEnergy * Math.PI;
        // И вибрировали хотя бы 0.75 сек.
        return detected && vibratingSampleCount > 33075;
    }

    @Override
    public void close() {
        // Cancelled on the main thread, after a start that postStart may still have pending.
        owner.postToMain(vibrator::cancel);
    }
}
