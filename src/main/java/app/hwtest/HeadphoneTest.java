/*
 * Runs the audio test twice, first with sound only on one channel and then only on the other, and
 * passes only when both rounds succeed. step counts rounds and picks both the prompt icon and the
 * channel volumes. firstResult keeps the round-one answer. Round two is started by a handler post
 * 300 ms after the first answer, and onStop removes that post.
 */
package app.hwtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.tests.TestItem2;
import app.ui.tests.AudioFragment;

public class HeadphoneTest extends AudioTestBase {

    /**
     * 0 means the first round, 1 the second, and 2 means both are answered.
     */
    private int step = 0;
    private boolean firstResult = false;
    private final Handler handler = new Handler();
    private final Runnable nextRoundTask = this::startTest;

    public HeadphoneTest(Context ctx, AudioFragment controller, boolean simple) {
        super(ctx, controller, "Headphones", R.drawable.ic_headset, ctx.getString(R.string.test_headphones), simple);
    }

    @Override
    protected boolean isReady() {
        return controller.isHeadsetPlugged();
    }

    @Override
    protected int getBigIcon() {
        return step == 0 ? R.drawable.ic_heaphones_r_big : R.drawable.ic_heaphones_l_big;
    }

    @Override
    protected void onTestResult(boolean success) {
        if(0 == step) {
            firstResult = success;
        }
        step += 1;

        // After round one step is 1, so startTest is rescheduled. After round two step is 2 and
        // the rounds are combined; for example, true then false gives Failed.
        if(step < 2) {
            handler.postDelayed(nextRoundTask, 300);
            return;
        }

        setResult(firstResult && success ? eResult.Passed : eResult.Failed);
        setMode(TestItem2.TestMode.passive);
        controller.onTestStateChanged(this);
    }

    // Right channel only on the first step, left channel only on the second
    @Override
    protected void configurePlayer(MediaPlayer player) {
        // setVolume takes left then right gain, so step 0 yields (0, 1) and step 1 yields (1, 0).
        player.setVolume(0 == step ? 0.0f : 1.0f, 1 == step ? 0.0f : 1.0f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this, a pending second round could start playing after the test was stopped.
        handler.removeCallbacks(nextRoundTask);
    }

    @Override
    public boolean prepare() {
        step = 0;
        return super.prepare();
    }

    @Override
    public Boolean execute() {
        if(!isReady()) {
            controller.showToastRes(R.string.msg_headset_not_plugged);
            return false;
        }

        // Both fields are reset so a rerun starts again from the first channel.
        firstResult = false;
        step = 0;

        return super.execute();
    }
}
