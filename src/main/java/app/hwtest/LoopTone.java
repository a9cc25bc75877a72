/*
 * Reads a raw resource fully into memory once and plays it as an endless loop through a static
 * AudioTrack built for 16-bit mono PCM at 44100 Hz. play replaces any running track, and stop
 * halts and releases it.
 */
package app.hwtest;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

public final class LoopTone {
    private AudioTrack track;
    private final byte[] samples;

    public LoopTone(Context context, int resource) throws IOException {
        try (InputStream samplesIn = context.getResources().openRawResource(resource)) {
            samples = ByteStreamsKt.readBytes(samplesIn);
        }
    }

    public final void play() {
        // Stopping first keeps a second play call from leaving an earlier track looping with no
        // reference to it.
        stop();

        // In static mode the buffer size is the whole clip, so all samples.length bytes fit and
        // are written in one call.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100/*sampleRate*/, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STATIC/*samples are loaded into AudioTrack*/);
        track.write(samples, 0, samples.length);
        track.setLoopPoints(0, samples.length / 2/*loop end in frames: two bytes per 16-bit mono sample*/, -1/*infinite loop*/);
        track.play();
        // The field is set only once the track is playing, and stop relies on it to release the
        // track.
        this.track = track;
    }

    public final void stop() {
        AudioTrack track = this.track;
        if (track != null) {
            track.stop();
            track.release();
            this.track = null;
        }
    }
}
