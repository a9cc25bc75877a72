/*
 * Binds the views of the battery_test layout once, so callers reach them through final fields
 * instead of repeated lookups. inflate is the only way to build one: it inflates the layout
 * without a parent and wraps its root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.TimerView;

/**
 * View binding of layout/battery_test.
 */
public final class BatteryTestBinding {

    private final View root;
    public final TextView lblResult;
    public final Button btnStart;
    public final Button btnNext;
    public final TimerView progressTimer;
    public final TextView lblLevel;
    public final TextView lblTestTime;
    public final TextView lblDischargeLevel;
    public final TextView lblHealth;
    public final TextView lblCycles;
    public final TextView lblCharging;
    public final View lblUnplugHint;
    public final View layoutProgress;
    public final ViewGroup layoutInfo;

    /**
     * Each field is looked up by id under root. An id the layout lacks leaves its field null, and
     * a view of another type fails at its assignment with a ClassCastException.
     */
    private BatteryTestBinding(View root) {
        this.root = root;
        lblResult = root.findViewById(R.id.lbl_result);
        btnStart = root.findViewById(R.id.btn_start);
        btnNext = root.findViewById(R.id.btn_next);
        progressTimer = root.findViewById(R.id.progress_timer);
        lblLevel = root.findViewById(R.id.lbl_level);
        lblTestTime = root.findViewById(R.id.lbl_test_time);
        lblDischargeLevel = root.findViewById(R.id.lbl_discharge_level);
        lblHealth = root.findViewById(R.id.lbl_health);
        lblCycles = root.findViewById(R.id.lbl_cycles);
        lblCharging = root.findViewById(R.id.lbl_charging);
        lblUnplugHint = root.findViewById(R.id.lbl_unplug_hint);
        layoutProgress = root.findViewById(R.id.layout_progress);
        layoutInfo = root.findViewById(R.id.layout_info);
    }

    public static BatteryTestBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's own layout_width and layout_height cannot be turned into
        // layout params, so the root has none until it is added to a container.
        return new BatteryTestBinding(inflater.inflate(R.layout.battery_test, null, false));
    }

    public View getRoot() {
        return root;
    }
}
