/*
 * Custom layout for one microphone test: a floating button first records from the microphone
 * source given by the bound entry, then plays that recording back. The pass and fail buttons store
 * the result on the entry and close the dialog through the fragment. Recording runs on a
 * background thread that reads 44.1 kHz mono 16-bit PCM, drops chunks the silence detector flags,
 * and sends silence and progress messages to a main-looper handler. bind must run before any
 * click, because it looks up the child views and creates that handler. Once the samples field is
 * set, the button switches from recording to playback.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.ui.tests.AudioFragment;
import app.hwtest.MicTestEntry;
import logging.AppLog;
import n7.SilenceDetector;

import java.nio.ShortBuffer;

public class AdvancedMicTest extends LinearLayout implements View.OnClickListener, AudioTrack.OnPlaybackPositionUpdateListener {

    private class RecordingThread extends Thread {

        /**
         * Reusable read buffer holding as many shorts as the reported minimum buffer size; its
         * length is also the buffer size given to AudioRecord.
         */
        private final short samples[];

        RecordingThread() throws Exception {
            // A non-positive size means this rate, channel and encoding combination cannot be
            // recorded; throwing here lets startRecording leave the UI unchanged.
            int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize <= 0) {
                throw new Exception("Unsupported record profile");
            }
            samples = new short[bufferSize];
        }

        private short[] recordSamples(int source) {
            // allocate buffer for max. 5 seconds
            ShortBuffer buffer = ShortBuffer.allocate(44100 * 5);
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(source, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, samples.length);
                // A recorder that is not stopped right after construction is not used and null is
                // returned, so samples stays null and the next tap records again.
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    return null;
                }
                SilenceDetector silenceDetector = new SilenceDetector(44100, 1f, 750, 10);
                recorder.startRecording();
                // Loops until stopRecording interrupts the thread or the five-second buffer fills.
                while (!interrupted()) {
                    int read = recorder.read(samples, 0, samples.length);
                    if (read == AudioRecord.ERROR_BAD_VALUE || read == AudioRecord.ERROR_INVALID_OPERATION) {
                        // request exceeds the buffer size or something wrong with the object state
                    } else if (read > 0) {
                        // Silent chunks are not stored and only send message 1, so the recording
                        // holds non-silent audio only.
                        if (silenceDetector.isSilent(samples, read)) {
                            handler.sendEmptyMessage(1);
                        } else {
                            // Copies at most the space left, so put cannot overflow the buffer.
                            buffer.put(samples, 0, Math.min(read, buffer.remaining()));
                            // After a put that fills the buffer, remaining is 0 and any positive
                            // read breaks: with 100 left and read = 300, 100 samples are copied
                            // and the loop ends, while with 500 left, 200 remain and recording
                            // continues.
                            if (read > buffer.remaining()) {
                                // exceed maximum size
                                break;
                            }
                            // calculate max. amplitude
                            int amp = Math.abs(samples[0]);
                            // The peak is taken over samples[0] up to samples[read/4 - 1]; for
                            // read = 1024 that is the first 256 samples.
                            for (int i = 1; read / 4 > i; ++i) {
                                amp = Math.max(amp, Math.abs(samples[i]));
                            }
                            // pass progress to the UI
                            Message.obtain(handler, 2, buffer.position(), amp).sendToTarget();
                        }
                    }
                }
                recorder.stop();
                // Returns the whole backing array of 220500 entries, with any unfilled tail left
                // as zeros from allocation.
                return buffer.array();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (recorder != null) {
                    recorder.release();
                }
            }
            // Reached only after an exception, once the recorder has been released.
            return null;
        }

        @Override
        public void run() {
            // Stores the result for playback; samples stays null if recording returned nothing.
            AdvancedMicTest.this.samples = recordSamples(model.getIndex());
            // Cleared before the UI reset is posted, so onClick treats the recorder as idle.
            recordingThread = null;
            // UI changes go through the main-looper handler because this code runs on the
            // recording thread.
            handler.post(() -> resetUi(AdvancedMicTest.this));
        }

        private static void resetUi(AdvancedMicTest holder) {
            holder.resetPlayButton();
        }

    }

    private FloatingActionButton fab;
    private TextView hintText;
    private CircleProgress progress;
    private MicTestEntry model;
    private AudioFragment callback;
    private RecordingThread recordingThread;
    private AudioTrack playbackTrack;
    private short samples[];
    private Handler handler;

    /**
     * Constructor, inject by the inflater.
     * @param context
     * @param attrs
     */
    public AdvancedMicTest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Recording thread handler.
     * @param msg
     */
    private void onRecordMessage(Message msg) {
        // Message 1 means a silent chunk; message 2 carries the buffered sample count in arg1 and
        // the chunk's peak amplitude in arg2.
        if (1 == msg.what) {
            // we get silence only
            hintText.setText(R.string.lbl_silence);
        } else if (2 == msg.what) {
            // some signal detected
            if (!hintText.getText().equals("")) {
                hintText.setText("");
            }
            // The ring border shrinks as the peak grows: a peak of 0 gives 30, a peak of 3000
            // gives 30 - 3000*30/6000 = 15, and any peak of 6000 or more gives 0.
            int width = 30 - Math.min(Math.abs(msg.arg2) * 30 / 6000, 30);
            progress.setBorderWidth(width);
            // Fraction of the five-second buffer that is filled; for example, 110250 samples gives
            // 0.5.
            progress.setProgress(msg.arg1 / (44100f * 5));
        }
    }

    /**
     * The pass button is clicked.
     * @param view
     */
    private void onPassClicked(View view) {
        model.setResult(eResult.Passed);
        callback.dismissDialog();
    }

    /**
     * The fail button is clicked.
     * @param view
     */
    private void onFailClicked(View view) {
        model.setResult(eResult.Failed);
        callback.dismissDialog();
    }

    /**
     * Reset FAB's state and UI
     */
    private void resetPlayButton() {
        // update FAB
        fab.setImageResource(R.drawable.ic_play_50dp);
        hintText.setText(R.string.lbl_press_to_play);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Start recording in a threaded environment.
     */
    private void startRecording() {
        try {
            // The constructor throws when no record buffer size is available, and the catch then
            // skips the UI switch below.
            recordingThread = new RecordingThread();
            recordingThread.start();
            fab.setImageResource(R.drawable.ic_stop_50dp);
            hintText.setText("");
            progress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop the play back audio track.
     */
    private void stopPlayback() {
        if (playbackTrack != null) {
            // Only stops the track; it is kept so togglePlayback can rewind and replay it without
            // writing the samples again.
            playbackTrack.stop();
            // update FAB
            fab.setImageResource(R.drawable.ic_play_50dp);
            hintText.setText(R.string.lbl_press_to_play);
        }
    }

    /**
     * Prepare for play back.
     */
    private void togglePlayback() {
        if (samples == null || samples.length == 0) {
            return;
        }
        // Any state other than stopped, including paused, counts as playing and is stopped
        // instead.
        if (playbackTrack != null && AudioTrack.PLAYSTATE_STOPPED != playbackTrack.getPlayState()) {
            stopPlayback();
        } else {
            try {
                if (playbackTrack != null) {
                    // An existing static track still holds the samples, so rewinding is enough to
                    // replay them.
                    playbackTrack.setPlaybackHeadPosition(0);
                } else {
                    // Static mode with a byte size of samples.length * 2, since each 16-bit sample
                    // takes two bytes; the marker at samples.length frames calls onMarkerReached
                    // when the end has played.
                    playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
                    playbackTrack.write(samples, 0, samples.length);
                    playbackTrack.setNotificationMarkerPosition(samples.length);
                    playbackTrack.setPlaybackPositionUpdateListener(this);
                }
                playbackTrack.play();
                // update FAB
                fab.setImageResource(R.drawable.ic_stop_50dp);
                hintText.setText(R.string.lbl_press_to_stop);
            } catch (IllegalArgumentException|IllegalStateException e) {
                e.printStackTrace();
                // Dropping the track makes the next toggle build a new one.
                playbackTrack = null;
            }
        }
    }

    /*
     * Public interface
     */

    /**
     * Bind the section to the data entry.
     * @param callback callback
     * @param entry model
     */
    public void bind(AudioFragment callback, MicTestEntry entry) {
        this.callback = callback;
        model = entry;
        TextView textView = findViewById(R.id.lbl_title);
        textView.setText(entry.getTitle());
        // record/play button
        fab = findViewById(R.id.fab_record);
        fab.setOnClickListener(this);
        // inner label
        hintText = findViewById(R.id.lbl_hint);
        // progress
        progress = findViewById(R.id.circle_progress);
        progress.setIncrementDuration(16);
        progress.setBorderColor(getResources().getColor(R.color.colorPrimaryDark));
        // the bottom component
        findViewById(R.id.btn_yes).setOnClickListener((v) -> onPassClicked(v));
        findViewById(R.id.btn_no).setOnClickListener((v) -> onFailClicked(v));
        // the handler
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onRecordMessage(msg);
            }
        };
    }

    /**
     * Release all acquired resources.
     */
    public void release() {
        // Stops the recorder first, then stops and frees the playback track; the field is cleared
        // so a later toggle creates a new track.
        stopRecording();
        if (playbackTrack != null) {
            playbackTrack.stop();
            playbackTrack.release();
            playbackTrack = null;
        }
    }

    @Override
    public void onClick(View v) {
        // While nothing is recorded, the button starts or stops recording; once samples is set,
        // every tap toggles playback instead.
        if (samples == null) {
            // the last failesafe: headset is connected
            if (callback.isHeadsetPlugged()) {
                Toast.makeText(getContext(), R.string.msg_headset_plugged, Toast.LENGTH_SHORT).show();
            } else {
                // start/stop recording
                if (recordingThread == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        } else {
            togglePlayback();
        }
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        // Fires at the marker set on the last sample, so the end of playback returns the button to
        // its play state.
        stopPlayback();
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        // stub
    }

    public void stopRecording() {
        // stop recording
        RecordingThread thread = recordingThread;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits at most 500 ms; if the thread ends in time, its run method resets the
                // button itself.
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // the thread did not stop in time
            if (thread.isAlive()) {
                // A thread still alive after the wait is abandoned: the test is marked failed and
                // the dialog is closed.
                recordingThread = null;
                AppLog.d("AdvancedMicTest", "Failed to interrupt the recording thread");
                Toast.makeText(getContext(), R.string.msg_test_failed, Toast.LENGTH_LONG).show();
                // signal to finish activity
                model.setResult(eResult.Failed);
                callback.dismissDialog();
            }
        }
    }

    /**
     * Enable/disable automation test depending on availability signal.
     * @param enable flag
     */
    public void setTestEnabled(boolean enable) {
        // The hint changes only before a recording exists, so a stored recording keeps its
        // playback hint.
        if (samples == null || samples.length == 0) {
            // displays the right hint in the center of the button
            hintText.setText(!enable ? R.string.msg_headset_plugged : R.string.lbl_press_to_test);
        }
    }

}
