/*
 * Runs the audio test through either the earpiece or the loudspeaker, chosen by a constructor
 * flag. It refuses to start while a headset is plugged in. The user's answer is stored directly as
 * pass or fail, and the controller is then notified.
 */
package app.hwtest;

import android.content.Context;
import android.media.MediaPlayer;

import com.obdadex.nsystest.provision.R;

import app.tests.TestItem2;
import app.ui.tests.AudioFragment;

public class SpeakerTest extends AudioTestBase {

    private final boolean loudspeaker;

    public SpeakerTest(Context _ctx, AudioFragment controller, boolean isLoudspeaker, boolean simple) {
        super(_ctx, controller, isLoudspeaker ? "LoudSpeaker" : "Speaker", isLoudspeaker ? R.drawable.ic_speakerphone : R.drawable.ic_speaker,
                _ctx.getString(isLoudspeaker ? R.string.test_speakerphone : R.string.test_speaker), simple);
        this.loudspeaker = isLoudspeaker;
    }

    @Override
    protected boolean isReady() {
        return !controller.isHeadsetPlugged();
    }

    @Override
    protected int getBigIcon() {
        return loudspeaker ? R.drawable.ic_speakerphone_big : R.drawable.ic_speaker_big;
    }

    @Override
    protected void onTestResult(boolean success) {
        setPassed(success);

        setMode(TestItem2.TestMode.passive);
        controller.onTestStateChanged(this);
    }

    @Override
    protected void configurePlayer(MediaPlayer player) {
        // Routing is switched through the controller before the clip starts, because
        // configurePlayer runs just before playback.
        controller.setSpeakerOn(loudspeaker);
    }

    @Override
    public Boolean execute() {
        // With a headset plugged, a message is shown and false is returned before the controller
        // is asked to select the test.
        if (!isReady()) {
            controller.showToastRes(R.string.msg_headset_plugged);
            return false;
        }
        return super.execute();
    }
}
