/*
 * Tests each microphone source in turn on a background thread. Each source records until a tone is
 * detected or the thread is interrupted. Each outcome is stored in the app's results and posted as
 * a ResultEvent, both on the thread that built this object. start refuses when a wired headset is
 * on or the device lacks a microphone, and it never starts a second worker while one exists. stop
 * interrupts the worker and waits up to 500 ms. The volatile thread field is shared by callers and
 * the worker, which clears it when done.
 */
package app.hwtest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.eResult;

import app.audio.ToneDetector;
import app.events.ResultEvent;
import logging.AppLog;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public class MicTester {

    /**
     * HashMap iteration order is unspecified, so the order in which the sources are tested is not
     * fixed.
     */
    private static final Map<String, Integer> MIC_SOURCES = new HashMap<String, Integer>() {
        {
            put("PhoneMic", MediaRecorder.AudioSource.MIC);
            put("VideoMic", MediaRecorder.AudioSource.CAMCORDER);
        }
    };

    private final App app;
    private final AudioManager audioManager;
    private final Handler handler;
    private volatile RecordThread thread;

    private void publish(final String name, final eResult result) {
        app.getResults().set(name, result);
        EventBus.getDefault().post(new ResultEvent(name, result));
    }

    /**
     * The worker thread calls this, and the handler moves the store update and event post onto the
     * handler's thread.
     */
    private void postResult(final String name, final eResult result) {
        handler.post(() -> {
            publish(name, result);
        });
    }

    public MicTester(App app) {
        this.app = app;
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A Handler built with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one.
        handler = new Handler();
    }

    public boolean isRunning() {
        return thread != null;
    }

    public boolean start() {
        if(audioManager.isWiredHeadsetOn()) return false;
        if(!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            return false;
        }

        // An existing worker counts as success, and no second thread is created.
        if(thread != null) {
            return true;
        }

        try {
            // The constructor throws when no minimum buffer size is reported for the record
            // profile; the field is then reset and start returns false.
            thread = new RecordThread();
            thread.start();
            return true;
        } catch(Exception e) {
            thread = null;
            e.printStackTrace();
            return false;
        }
    }

    public void stop() {
        Thread thread = this.thread;
        if (thread == null) return;

        // The interrupt ends the read loop in recordOnce at its next check. join then waits at
        // most 500 ms for the worker to finish.
        thread.interrupt();
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // When the worker ended in time, run has already cleared the field; only a worker still
        // alive is dropped here.
        if (thread.isAlive()) {
            this.thread = null;
            AppLog.d("MicBackgroundTester", "Failed to interrupt the recording thread");
        }
    }

    private class RecordThread extends Thread {
        private final short[] buffer;

        RecordThread() throws Exception {
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Zero or a negative error code means the profile is unsupported, so no buffer is
            // allocated.
            if (bufferSize <= 0) {
                throw new Exception("Unsupported record profile");
            }
            buffer = new short[bufferSize];
        }

        /**
         * Returns Passed once the detector fires. It returns Missing when the recorder fails to
         * initialise or the thread is interrupted before a detection, and Failed when anything
         * throws. The recorder is released on every path.
         */
        private eResult recordOnce(int source) {
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(source, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.length);
                // A recorder that failed to initialize reports the source as Missing without
                // recording.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    return eResult.Missing;
                }

                ToneDetector toneDetector = new ToneDetector(44100, 0.4f, 80, 10);

                recorder.startRecording();
                eResult result = eResult.Missing;

                while (!isInterrupted()) {
                    int readNum = recorder.read(buffer, 0, buffer.length);
                    // Error codes and empty reads are retried, so the loop ends only on a
                    // detection or an interrupt.
                    if (readNum == AudioRecord.ERROR_INVALID_OPERATION ||
                            readNum == AudioRecord.ERROR_BAD_VALUE ||
                            readNum <= 0) {
                        continue;
                    }

                    if (toneDetector.detect(buffer, readNum)) {
                        result = eResult.Passed;
                        break;
                    }
                }

                recorder.stop();
                return result;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != recorder) {
                    recorder.release();
                }
            }

            return eResult.Failed;
        }

        @Override
        public void run() {
            for (HashMap.Entry<String, Integer> entry : MIC_SOURCES.entrySet()) {
                // An interrupt between sources skips the remaining ones, and they get no posted
                // result.
                if (isInterrupted()) {
                    break;
                }

                eResult result = recordOnce(entry.getValue());
                // A result is posted for each source tested, including Missing.
                postResult(entry.getKey(), result);
            }

            // Clearing the field lets isRunning report false and lets start create a new thread. A
            // worker that stop gave up on leaves the field to the thread started after it.
            if (thread == this) {
                thread = null;
            }
        }
    }
}
