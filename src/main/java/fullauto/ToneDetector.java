/*
 * Detects a played three-frequency tone in microphone samples. It first measures each band's
 * background level while nothing is playing, then switches audio routing on the main thread and
 * compares each later read against that baseline. MicRecorder calls onSamples for every read. The
 * first 33075 samples (0.75 s at 44100 Hz) set the baseline; after that, enableOutput is posted,
 * and ready holds back detection until the tone has started. close posts the stop and the audio
 * reset to the main thread.
 */
package fullauto;

import android.content.Context;
import android.media.AudioManager;

import app.hwtest.LoopTone;

import audiomath.VolumeLevel;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.provision.R;

import dsp.FrequencyAnalyzer;

import java.io.IOException;

import logging.AppLog;

class ToneDetector implements FullAutoController.Detector {
    private final AudioManager audioManager;
    private final FrequencyAnalyzer toneAnalyzer;
    private final LoopTone tonePlayer;
    /**
     * bandPower sums each band over the baseline reads and then holds their per-read average;
     * bandCurrent is overwritten by every analyze call.
     */
    private final double bandPower[], bandCurrent[];
    private final FullAutoController owner;
    private final FullAutoController.OutputType output;
    private final float minPower, minRatio;
    private int sampleCount, frameCount;
    private boolean ready;

    public ToneDetector(FullAutoController fullAutoController, FullAutoController.OutputType type) throws IOException {
        owner = fullAutoController;
        output = type;
        audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
        toneAnalyzer = new FrequencyAnalyzer(44100, new double[]{2890D, 4913D, 6646.999999999999D});
        tonePlayer = new LoopTone(App.getInstance(), R.raw.tones);
        bandPower = new double[3];
        bandCurrent = new double[bandPower.length];
        sampleCount = 0;
        frameCount = 0;
        // Speaker uses a much lower floor and ratio (0.005, 5×) than the other outputs (0.1,
        // 200×).
        minPower = FullAutoController.OutputType.Speaker == type ? 0.005f : 0.1f;
        minRatio = FullAutoController.OutputType.Speaker == type ? 5f : 200f;
    }

    private void setVolume(float ratio) {
        // Volume is a fraction of each stream's maximum, truncated to int: with a maximum of 15
        // and ratio 0.8 the index is 12.
        int musicVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * ratio);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        int callVolume = (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * ratio);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, 0);
    }

    private void restoreAudio() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    private void enableOutput() {
        // Simple speaker or speaker phone
        audioManager.setMode(output == FullAutoController.OutputType.LoudSpeaker ?  AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(output == FullAutoController.OutputType.LoudSpeaker);
        setVolume(output == FullAutoController.OutputType.LoudSpeaker ?  0.8f : 1.0f);
        tonePlayer.play();
        ready = true;
    }

    private void postEnable() {
        owner.postToMain(this::enableOutput);
    }

    @Override
    public boolean onSamples(short[] samples, int count, FullAutoController.StepResult step) {
        // Starts as three nulls, so steps published during the baseline phase carry no band
        // verdicts.
        step.bandResults = new Boolean[bandPower.length];
        // Only the first 1024 samples of a read are analyzed, however long the read is.
        toneAnalyzer.analyze(samples, Math.min(1024, count), bandCurrent);
        float avgVol = VolumeLevel.of(samples, count);
        if (sampleCount < 33075) {
            for (int i = 0; i < bandPower.length; ++i) {
                bandPower[i] += bandCurrent[i];
                AppLog.d("FullAutoTest", "Tuning frequency power from "
                        + App.getInstance().getString(step.outputTitleRes) + " to "
                        + App.getInstance().getString(step.sourceTitleRes) + " band " + i + " current "
                        + bandCurrent[i] + " avg vol " + avgVol);
            }
            sampleCount += count;
            ++frameCount;
            // Enough for tuning
            if (sampleCount >= 33075) {
                for (int i = 0; i < bandPower.length; ++i) {
                    // Example: if each read returns 4096 samples, tuning ends after 9 reads (36864
                    // ≥ 33075), and each sum is divided by 9.
                    bandPower[i] /= frameCount;
                }
                postEnable();
            }
            owner.publish(step);
            return false;
        }

        // ready is set on the main thread by enableOutput; reads in the gap before that return
        // false and are not published.
        if (!ready) {
            return false;
        }

        boolean rc = true;
        for (int i = 0; i < bandPower.length; ++i) {
            // Example for Speaker: with a baseline of 0.002 and a current value of 0.012, 0.012 >
            // 0.005 and 0.012 ≥ 0.002 × 5, so the band is true.
            step.bandResults[i] = bandCurrent[i] > minPower && bandCurrent[i] >= bandPower[i] * minRatio;
            AppLog.d("FullAutoTest", "Signal frequency power from "
                    + App.getInstance().getString(step.outputTitleRes) + " to "
                    + App.getInstance().getString(step.sourceTitleRes) + " band " + i + " result "
                    + step.bandResults[i] + " ratio " + (bandCurrent[i]/bandPower[i]) + " avg "
                    + bandPower[i] + " current " + bandCurrent[i] + " avg vol " + avgVol);
            // The tone counts only when all three bands pass in the same read; every band is still
            // evaluated so that each one is logged and published.
            rc = rc && step.bandResults[i];
        }
        owner.publish(step);
        return rc;
    }

    @Override
    public void close() {
        // The tone is stopped and the audio mode reset on the main thread, the same thread
        // enableOutput runs on, so a pending enableOutput cannot start the tone after them.
        owner.postToMain(tonePlayer::stop);
        owner.postToMain(this::restoreAudio);
    }
}
