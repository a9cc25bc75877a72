/*
 * Tests the vibration motor. Fixed mode vibrates two pulses and asks for a yes or no. Random mode
 * vibrates one to three pulses and asks the user to pick the matching icon. prepare fails when no
 * Vibrator service is returned, and either answer is stored as pass or fail and reported to the
 * controller.
 */
package app.hwtest;

import android.content.Context;
import android.os.Vibrator;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

import app.tests.TestBase;
import app.tests.TestItem2;
import app.ui.tests.AudioFragment;

import java.util.Arrays;
import java.util.Random;

public class VibroTest extends TestBase {

    /**
     * The icon at index k stands for k + 1 pulses, so the order must match the pulse count used in
     * runRandomPattern.
     */
    private static final int[] vibroIcons = new int[] {
            R.drawable.ic_vibro1,
            R.drawable.ic_vibro2,
            R.drawable.ic_vibro3
    };

    private final boolean fixed;
    private final AudioFragment controller;
    private final Vibrator vibrator;

    public VibroTest(FragmentActivity ctx, AudioFragment controller, boolean fixed) {
        super(ctx, "Audio", "Vibro", "Vibro", R.drawable.ic_vibro, R.layout.view_test_basic, ctx.getString(R.string.test_vibro));
        this.fixed = fixed;
        this.controller = controller;
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void onVibroResult(Boolean success) {
        setPassed(success);

        setMode(TestItem2.TestMode.passive);
        controller.onTestStateChanged(this);
    }

    private void runFixedPattern() {
        vibratePattern(2);
        askConfirm(R.drawable.ic_vibro_big, this::onVibroResult);
    }

    private void vibratePattern(int cycleNum) {
        // The pattern alternates delay, on, off, and so on. With cycleNum 2 it is [0, 500, 500,
        // 500, 500]: start at once, then two 500 ms pulses, each followed by a 500 ms pause. The
        // -1 means it plays once without repeating.
        long durations[] = new long[cycleNum * 2 + 1];
        Arrays.fill(durations, 500L);
        durations[0] = 0L; /* Start immediately */
        vibrator.vibrate(durations, -1);
    }

    public boolean hasVibrator() {
        return null != vibrator;
    }

    protected void runRandomPattern() {
        Random rand = new Random();
        // which is 0 to 2 and gives which + 1 pulses; for example, 2 yields three pulses, and
        // index 2 is the right answer.
        int which = rand.nextInt(vibroIcons.length);
        vibratePattern(which + 1);
        askChoice(R.drawable.ic_vibro_big, vibroIcons, which, this::onVibroResult);
    }

    @Override
    public boolean prepare() {
        // hasVibrator is checked only when the base prepare succeeds.
        return super.prepare() && hasVibrator();
    }

    @Override
    public Boolean execute() {
        if (!controller.selectTest(this)) return false;

        if (fixed) {
            runFixedPattern();
        } else {
            runRandomPattern();
        }
        return true;
    }

    @Override
    protected boolean isReady() {
        return true;
    }
}
