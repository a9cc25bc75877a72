/*
 * Runs an automatic audio self-test: it plays a tone or a vibration through each selected output
 * and listens for it on each selected microphone. The constructor keeps the selected mics and
 * outputs. start launches one TestThread, which pairs every output with every mic, skipping the
 * PhoneMic–Speaker pair, and records up to 1.75 s per pair through a MicRecorder. Each read goes
 * to a ToneDetector or a VibroDetector. Progress reaches observers as StepResult values on the
 * shared LiveData, and each pair's verdict is written to the app-wide Results and posted as a
 * TestResultEvent. A null LiveData value marks the end of a run.
 */
package fullauto;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.TestResultEvent;
import events.SettingsEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.sysinfo.MiscUtils;

import logging.AppLog;

import org.greenrobot.eventbus.ThreadMode;

public class FullAutoController {
    /**
     * Written from the worker and the detectors with postValue; the worker posts null when a run
     * ends, which is why observers must accept null values.
     */
    private final MutableLiveData<StepResult> liveResult = new MutableLiveData<>();
    private final List<MicSource> micSources = new ArrayList<>();
    private final List<OutputType> outputs = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a run is active; both the end of run and cancel clear it, so start can
     * launch a new run afterwards.
     */
    private volatile TestThread worker;

    /**
     * Keeps enum declaration order, which fixes the test order; keys not matching any enum value
     * are ignored, and an empty set gives a run that pairs nothing.
     */
    public FullAutoController(Set<String> activeTests) {
        for (MicSource mic : MicSource.values()) {
            if (activeTests.contains(mic.key)) {
                micSources.add(mic);
            }
        }
        for (OutputType out : OutputType.values()) {
            if (activeTests.contains(out.key)) {
                outputs.add(out);
            }
        }
    }

    /**
     * Example: {"PhoneMic", "Speaker"} returns false because that single pair is skipped, while
     * adding "LoudSpeaker" makes it true.
     */
    public static boolean hasSupportedPair(Set<String> activeTests) {
        for (MicSource mic : MicSource.values()) {
            if (activeTests.contains(mic.key)) {
                for (OutputType out : OutputType.values()) {
                    if (!isPhoneMicSpeaker(mic, out) && activeTests.contains(out.key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isPhoneMicSpeaker(MicSource mic, OutputType out) {
        return MicSource.PhoneMic == mic && OutputType.Speaker == out;
    }

    private Detector createToneDetector(OutputType out) throws IOException {
        return new ToneDetector(this, out);
    }

    private Detector createVibroDetector() {
        return new VibroDetector(this);
    }

    /**
     * @return Не null. Значения могут быть null.
     */
    public LiveData<StepResult> getResults() {
        return liveResult;
    }

    /**
     * Detectors use this to change audio routing, play tones and vibrate on the main looper
     * instead of the worker thread.
     */
    public void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Uses postValue, so if several steps are posted before the main thread runs, observers may
     * only see the latest one.
     */
    void publish(StepResult step) {
        liveResult.postValue(step);
    }

    /**
     * Returns false without side effects when a run is already active; shares the lock with stop.
     */
    public synchronized boolean start() {
        if (worker != null) return false;
        worker = new TestThread();
        worker.start();
        return true;
    }

    /**
     * Blocks the caller until the worker ends, because cancel joins it; the worker only notices
     * the cleared flag at its next check, so the wait can cover a recorder read or the pause
     * between outputs.
     */
    public synchronized void stop() {
        if (worker != null) {
            worker.cancel();
        }
    }

    /**
     * Each detector gets every positive read of a pair's recording with a fresh StepResult;
     * returning true ends the pair as passed, and close must undo whatever output the detector
     * started.
     */
    interface Detector extends Closeable {
        /**
         * @return true, если сигнал обнаружен.
         */
        boolean onSamples(short[] samples, int count, StepResult step);
    }

    public static class StepResult {
        public int outputTitleRes, sourceTitleRes, outputIconRes, sourceIconRes;
        public boolean complete;
        /**
         * Объекты могут быть null
         */
        public Boolean[] bandResults;

        static StepResult create(MicSource micSource, OutputType outputType, boolean complete) {
            StepResult r = new StepResult();
            r.outputIconRes = outputType.iconRes;
            r.sourceIconRes = micSource.iconRes;
            r.outputTitleRes = outputType.titleRes;
            r.sourceTitleRes = micSource.titleRes;
            r.complete = complete;
            return r;
        }
    }

    private class TestThread extends Thread {
        /**
         * Cleared by cancel from another thread; checked before each pair, after each pair and on
         * every pass of the read loop.
         */
        private volatile boolean running = true;

        // Результат Passed не перезаписывается
        private void recordResult(Results results, String key, boolean is_passed) {
            // Passed is sticky across pairs: if LoudSpeaker fails with PhoneMic and then passes
            // with CamcorderMic it ends Passed, and the reverse order also keeps Passed; a key
            // with no entry reads as Unknown and is overwritten.
            if (eResult.Passed != results.get(key, eResult.Unknown)) {
                results.set(key, is_passed ? eResult.Passed : eResult.Failed);
            }
        }

        public void cancel() {
            running = false;
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker = null;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(SettingsEvent e) {
            settings = e.settings;
        }

        private SettingsEvent.Settings settings;

        @Override
        public void run() {
            // Registered so onEvent can receive settings during the run; unregistered at the end
            // of run.
            EventBus.getDefault().register(this);
            Results results = App.getInstance().getResults();
            // Сбрасываем результаты
            for (MicSource mic : micSources) {
                results.set(mic.key, eResult.Unknown);
            }
            for (OutputType out : outputs) {
                results.set(out.key, eResult.Unknown);
            }
            for (OutputType out : outputs) {
                boolean break_outer = false;
                for (MicSource mic : micSources) {
                    if (!running) {
                        break_outer = true;
                        break;
                    }
                    // Same exclusion as hasSupportedPair, so a run only covers pairs that method
                    // counts.
                    if (isPhoneMicSpeaker(mic, out)) {
                        continue;
                    }
                    runPair(mic, out, results);
                }
                if (break_outer) break;
                if (!running) {
                    break;
                }
                // One-second pause between outputs, also taken after the last one before the run
                // ends.
                MiscUtils.sleepQuietly(1000);
            }
            // Clearing worker first lets start succeed again; the null value tells observers the
            // run is over.
            worker = null;
            liveResult.postValue(null);
            EventBus.getDefault().unregister(this);
        }
        private void runPair(MicSource mic, OutputType out, Results results) {
            if (!running) {
                return;
            }
            boolean is_passed = false;
            // Publishes the pair with no band data so observers can show it before recording
            // starts.
            liveResult.postValue(StepResult.create(mic, out, false));
            try (MicRecorder rec = new MicRecorder(mic)) {
                is_passed = rec.detect(out);
            } catch (Exception e) {
                AppLog.e("FullAutoTest", "Failed to open " + mic.key, e);
            }
            // A pair interrupted by cancel posts no event and records nothing.
            if (!running) {
                return;
            }
            EventBus.getDefault().post(new TestResultEvent(is_passed));
            // Both the output key and the mic key get the same verdict, each subject to the sticky
            // Passed rule.
            recordResult(results, out.key, is_passed);
            recordResult(results, mic.key, is_passed);
        }

        private class MicRecorder implements Closeable {
            private final AudioRecord recorder;
            private final short[] buf;
            private final MicSource source;

            public MicRecorder(MicSource micSource) throws Exception {
                this.source = micSource;
                // 44100 Hz mono 16-bit PCM; the detectors' 33075-sample and the 77175-sample
                // thresholds assume this rate.
                int minBufSize = AudioRecord.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minBufSize <= 0) {
                    throw new Exception("Unsupported record profile");
                }
                // The array length equals the returned size, and that same number is passed as the
                // recorder's buffer size.
                buf = new short[minBufSize];
                recorder = new AudioRecord(micSource.audioSource, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf.length);
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    // Released here because close is never reached when the constructor throws.
                    recorder.release();
                    throw new Exception("Failed to start recording");
                }
                recorder.startRecording();
            }

            public boolean detect(OutputType out) {
                // The detector closes before the recorder, so the tone or vibration is told to stop
                // while recording still runs.
                try (Detector detector =
                             out == OutputType.Vibro ? createVibroDetector() : createToneDetector(out)) {

                    int len = 0;
                    while (running) {
                        int readLen = recorder.read(buf, 0, buf.length);
                        // An empty read is retried and not counted toward the time limit.
                        if (0 == readLen) continue;
                        if (readLen < 0) {
                            AppLog.warn("FullAutoTest", "Got error " + out.key + " " + readLen);
                            break;
                        }
                        // A new StepResult per read, because published objects are handed over to
                        // LiveData.
                        StepResult stepResult = StepResult.create(source, out, false);
                        if (detector.onSamples(buf, readLen, stepResult)) {
                            return true;
                        }
                        len += readLen;
                        // Если записали более 1.75 сек
                        if (len > 77175) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Covers failures to create or close the detector; the output is marked Failed
                    // at once, which still leaves an earlier Passed in place.
                    AppLog.e("FullAutoTest", "Failed to open " + out.key, e);
                    recordResult(App.getInstance().getResults(), out.key, false);
                    return false;
                }
                return false;
            }

            @Override
            public void close() {
                // The recorder is stopped before it is released.
                recorder.stop();
                recorder.release();
            }
        }
    }

    /**
     * Each key is both the name looked up in activeTests and the key written to Results.
     */
    enum MicSource {
        PhoneMic("PhoneMic", MediaRecorder.AudioSource.MIC,
                R.string.test_phone_mic, R.drawable.ic_microphone_call_120dp),
        CamcorderMic("VideoMic", MediaRecorder.AudioSource.CAMCORDER,
                R.string.test_camcorder_mic, R.drawable.ic_microphone_camcorder_120dp);

        final String key;
        final int audioSource, titleRes, iconRes;

        MicSource(String key, int audioSource, int titleRes, int iconRes) {
            this.key = key;
            this.audioSource = audioSource;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    enum OutputType {
        Vibro("Vibro", R.string.test_vibro, R.drawable.ic_vibro_120dp),
        Speaker("Speaker", R.string.test_speaker, R.drawable.ic_speaker_120dp),
        LoudSpeaker("LoudSpeaker", R.string.test_speakerphone, R.drawable.ic_speakerphone_120dp);

        public final String key;
        public final int titleRes, iconRes;

        OutputType(String key, int titleRes, int iconRes) {
            this.key = key;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }
}
