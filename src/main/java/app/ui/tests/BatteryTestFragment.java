/*
 * Runs the battery load test page. A receiver for battery-changed broadcasts, registered in
 * onStartTests, fills BatteryState, and updateBatteryInfo shows level, test settings, health,
 * cycles and charging state, enabling Start only on battery power above the configured minimum
 * level. onHostReady must run first: it creates the BatteryLoadTest from the configuration and
 * reads health and cycles once. Start runs the test and swaps in the progress view, and the test
 * calls back through reportResult, which restores the info view and shows the outcome. Plugging in
 * during a run interrupts it, and onDeactivate stops the test and unregisters the receiver.
 */
package app.ui.tests;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device.BatteryInfo;
import app.sysinfo.TaggedViewSet;
import app.testing.TestItem;
import app.test.battery.BatteryLoadTest;
import app.ui.binding.BatteryTestBinding;

public class BatteryTestFragment extends BaseTestFragment
    implements BatteryLoadTest.Host
{
    /**
     * Written by the receiver and read by updateBatteryInfo, so the view always renders the most
     * recent broadcast together with the health and cycles read in onHostReady.
     */
    private final BatteryState batteryState = new BatteryState();
    private BatteryLoadTest batteryTest;
    private BatteryTestBinding binding;
    private TaggedViewSet healthRow;
    private TaggedViewSet cyclesRow;
    /**
     * Set only after registerReceiver succeeds, so onDeactivate unregisters at most once, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private final View.OnClickListener startClickListener = v -> onStartClick(v);
    private final View.OnClickListener nextClickListener = v -> onNextClick(v);
    /**
     * Each battery-changed broadcast overwrites the four ints, using -1 for a missing extra,
     * recomputes the charging flag, and then refreshes the view. The broadcast is sticky, so the
     * current state arrives right after registration.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryTestFragment.this.batteryState.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            BatteryTestFragment.this.batteryState.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            BatteryTestFragment.this.batteryState.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            BatteryTestFragment.this.batteryState.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // Counted as charging when plugged in or when the reported status is "charging"
            BatteryTestFragment.this.batteryState.charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || BatteryManager.BATTERY_STATUS_CHARGING == intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Health and cycles are not in the broadcast, so they keep the values read in
            // onHostReady.
            BatteryTestFragment.this.updateBatteryInfo();
        }
    };

    /**
     * Unknown and Missing both count as "no result yet" and restore the Start/Skip labels. Only
     * Passed gets the passed color and icon; every other value gets the failed styling. A result
     * without a RealDisChargeLevel extra is shown as skipped.
     */
    private void updateResultView() {
        Result result = this.batteryTest != null ? this.batteryTest.getResultData() : null;
        if (result != null && eResult.Unknown != result.value && eResult.Missing != result.value) {
            boolean passed = eResult.Passed == result.value;
            this.binding.lblResult.setTextColor(this.getResources().getColor(passed ? R.color.passed : R.color.failed));
            this.binding.lblResult.setCompoundDrawablesWithIntrinsicBounds(passed ? R.drawable.ic_check_passed : R.drawable.ic_check_failed, 0, 0, 0);
            Result.Extra extra = result.getExtra("RealDisChargeLevel");
            if (extra != null) {
                this.binding.lblResult.setText(this.getString(R.string.test_battery_load_result_discharge_d, extra.visual));
            } else {
                this.binding.lblResult.setText(R.string.lbl_skipped);
            }

            this.binding.lblResult.setVisibility(View.VISIBLE);
            this.binding.btnStart.setText(R.string.btn_retry);
            this.binding.btnNext.setText(R.string.btn_next);
        } else {
            this.binding.lblResult.setVisibility(View.GONE);
            this.binding.btnStart.setText(R.string.btn_start);
            this.binding.btnNext.setText(R.string.btn_skip);
        }

    }

    /**
     * execute returns a Boolean, and both null and false mean the test did not start, so the page
     * stays unchanged. On success Next becomes Skip and the progress timer counts toward the
     * test's end time.
     */
    private void onStartClick(View v) {
        if (this.batteryTest != null) {
            Boolean started = this.batteryTest.execute();
            if (started != null && started) {
                this.setProgressVisible(true);
                this.binding.btnNext.setText(R.string.btn_skip);
                long endTime = this.batteryTest.getEndTime();
                this.binding.progressTimer.setMark(endTime);
            }
        }
    }

    private void onNextClick(View v) {
        // During a run, Next calls waitForThreads instead of leaving the page. The test then
        // reports back through reportResult, which decides whether results are shown.
        if (this.batteryTest != null && this.batteryTest.isRunning()) {
            this.batteryTest.waitForThreads();
        } else {
            this.getActivityHost().showResults();
        }
    }

    public static BatteryTestFragment newInstance() {
        return new BatteryTestFragment();
    }

    @SuppressLint("SetTextI18n")
    private void updateBatteryInfo() {
        // Broadcasts also arrive while the page is hidden, or with no load test configured. Those
        // are ignored and leave the views untouched.
        if (this.isVisible() && this.batteryTest != null) {
            BatteryLoadTest.Options options = this.batteryTest.getOptions();
            boolean charging = this.batteryState.charging;
            // The comparison is strict. For example, with minStartLevel 50 a level of 50 is not
            // enough, and neither is -1 before the first broadcast, so Start stays disabled.
            boolean levelOk = this.batteryState.level > options.minStartLevel;
            // The load test must run on battery power only
            if (charging && this.batteryTest.isRunning()) {
                // This ends the running test as soon as a broadcast reports power. The toast
                // explains why the run stopped.
                this.batteryTest.waitForThreads();
                Toast.makeText(this.getActivity(), R.string.msg_battery_test_interrupted_ac, Toast.LENGTH_LONG).show();
            }

            int failedColor = this.getResources().getColor(R.color.failed);
            int passedColor = this.getResources().getColor(R.color.passed);
            // The raw EXTRA_LEVEL value is shown with a percent sign, and scale is not applied
            // here.
            this.binding.lblLevel.setText(this.batteryState.level + "%");
            this.binding.lblLevel.setTextColor(levelOk ? passedColor : failedColor);
            // testTime goes to formatElapsedTime, which reads it as seconds. For example, 300
            // becomes "05:00".
            this.binding.lblTestTime.setText(DateUtils.formatElapsedTime(options.testTime));
            this.binding.lblDischargeLevel.setText(options.dischargeLevel + "%");
            if (this.batteryState.health != null) {
                // The Double is truncated by intValue, so 87.9 is shown as 87%.
                this.binding.lblHealth.setText(this.batteryState.health.intValue() + "%");
                this.healthRow.setVisibility(View.VISIBLE);
            } else {
                this.healthRow.setVisibility(View.GONE);
            }

            // The cycles row is hidden when the cycle count is null.
            if (this.batteryState.cycles != null) {
                this.binding.lblCycles.setText(this.batteryState.cycles + "");
                this.cyclesRow.setVisibility(View.VISIBLE);
            } else {
                this.cyclesRow.setVisibility(View.GONE);
            }

            this.binding.lblCharging.setText(charging ? R.string.lbl_charging_on : R.string.lbl_charging_off);
            // The colors are inverted here because charging is the blocking state: red while
            // plugged in, green on battery.
            this.binding.lblCharging.setTextColor(charging ? failedColor : passedColor);
            // Start needs both conditions. For example, on battery at level 80 with minStartLevel
            // 50 it is enabled, but the same level while charging disables it.
            this.binding.btnStart.setEnabled(!charging && levelOk);
            this.binding.lblUnplugHint.setVisibility(charging ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The progress layout and the info layout are mutually exclusive, so exactly one of them is
     * visible.
     */
    private void setProgressVisible(boolean visible) {
        this.binding.layoutProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.binding.layoutInfo.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public List<TestItem> getTests() {
        // With no load test configured, the page contributes an empty list.
        return this.batteryTest != null ? Collections.singletonList(this.batteryTest) : new ArrayList<>();
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_battery;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_battery;
    }

    @Override
    protected void onStartTests() {
        final ActivityHost host = this.getActivityHost();
        host.setNextEnabled(true);
        host.setKeepScreenOn(true);
        host.setSwipeEnabled(true);
        host.setPrevEnabled(true);
        host.setTitleVisible(true);
        // Back stays disabled while this page runs, so only Next, Prev or swipe leave it.
        host.setBackEnabled(false);
        host.setTimeout(120);
        this.setProgressVisible(false);
        // Registered on the application context, so the receiver's lifetime follows
        // onStartTests/onDeactivate rather than the fragment's view.
        App.getInstance().registerReceiver(this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        this.receiverRegistered = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = BatteryTestBinding.inflate(inflater);
        this.binding.btnStart.setOnClickListener(this.startClickListener);
        this.binding.btnNext.setOnClickListener(this.nextClickListener);
        // Each tagged set collects the label and value views of one row, so the whole row is shown
        // or hidden together.
        this.healthRow = TaggedViewSet.findViewsByTag(this.binding.layoutInfo, "health", true);
        this.cyclesRow = TaggedViewSet.findViewsByTag(this.binding.layoutInfo, "cycles", true);
        // This sets the initial labels. Before any result exists it shows Start/Skip and hides the
        // result label.
        this.updateResultView();
        return this.binding.getRoot();
    }

    @Override
    protected void onHostReady(ActivityHost host) {
        super.onHostReady(host);
        Configuration cfg = this.getConfiguration();
        // batteryTest stays null when the configuration lacks this test, which is why the click
        // handlers, the view updates and getTests check it.
        if (cfg.hasTest("Battery", "BatteryLoad", "Load")) {
            // The same section/name/type triple is used for the check and for the lookup, so
            // getTest here always receives a configured entry.
            this.batteryTest = new BatteryLoadTest(this, cfg.getTest("Battery", "BatteryLoad", "Load"));
        }

        // Read only here and never refreshed by broadcasts. Null hides the matching row in
        // updateBatteryInfo.
        this.batteryState.health = BatteryInfo.getBatteryHealth(this.getContext());
        this.batteryState.cycles = BatteryInfo.getBatteryCycles();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        if (this.batteryTest != null) {
            // Stopping here keeps a load test from running after the page is left.
            this.batteryTest.stop();
        }

        if (this.receiverRegistered) {
            App.getInstance().unregisterReceiver(this.batteryReceiver);
            this.receiverRegistered = false;
        }

    }

    @Override
    public View getContainer() {
        return this.binding.getRoot();
    }

    /**
     * This page has no pass button: the load test's own result decides.
     */
    @Override
    public void setPassEnabled(boolean enabled) {
    }

    @Override
    public void reportResult(boolean finished) {
        if (this.isActive()) {
            this.setProgressVisible(false);
            this.updateResultView();
            if (finished) {
                this.getActivityHost().showResults();
            }

        }
    }

    /**
     * Last known battery values. The ints stay -1 until the first broadcast. health and cycles
     * are null when unavailable.
     */
    private static class BatteryState {
        /**
         * Filled by the receiver, but no code in this class reads scale, voltage or temperature.
         */
        public int scale;
        public int level;
        public int voltage;
        public int temperature;
        public boolean charging;
        public Double health;
        public Long cycles;

        private BatteryState() {
            this.scale = -1;
            this.level = -1;
            this.voltage = -1;
            this.temperature = -1;
            this.charging = false;
        }
    }
}
