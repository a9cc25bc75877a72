package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.List;

import app.hwtest.MicTestEntry;
import app.hwtest.MicTester;

import k8.MicSectionView;

/**
 * Collection of the microphone model's view components.
 */
public class MicrophonesContainer extends LinearLayout implements View.OnClickListener {

    private final List<MicTestEntry> children = new ArrayList<>();
    private MicSectionView headerView;

    /**
     * Constructor.
     * @param context
     * @param attrs
     */
    public MicrophonesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calculate global microphones result based on children
     */
    private void refreshOverallResult() {
        // The first Failed or Unknown entry in list order decides the result. Missing entries are
        // skipped. Otherwise one Passed is enough. [Passed, Missing] gives Passed, [Unknown,
        // Failed] gives Unknown, and an empty or all-Missing list gives Unknown.
        eResult result = eResult.Unknown;
        // whether any microphone has passed
        boolean passed = false;
        for (MicTestEntry model : children) {
            // special cases where there is no way to calculate the meaningful result
            if (eResult.Failed.equals(model.getResult())) {
                result = eResult.Failed;
                break;
            }
            if (eResult.Unknown.equals(model.getResult())) {
                result = eResult.Unknown;
                break;
            }
            if (eResult.Missing.equals(model.getResult())) {
                // skipping
            } else if (passed || eResult.Passed.equals(model.getResult())) {
                result = eResult.Passed;
                passed = true;
            } else {
                result = eResult.Unknown;
            }
        }
        // headerView is created in onFinishInflate, so entries must not be added or changed before
        // inflation finishes.
        headerView.setResult(result);
    }

    /**
     * Add microphone model.
     * @param entry model to be listen and added as a child
     */
    public void addMicrophone(MicTestEntry entry) {
        children.add(entry);
        refreshOverallResult();
    }

    /**
     * Accept changes from the children.
     * @param entry the changed model
     */
    public void onMicrophoneChanged(MicTestEntry entry) {
        // The changed entry is not used. The result is recomputed from all children.
        refreshOverallResult();
    }

    @Override
    public void onClick(View v) {
        // Taps during a run are ignored, so results are not reset mid-test.
        MicTester tester = App.getInstance().getMicTester();
        if (tester.isRunning()) {
            return;
        }
        // reset all the child results and start
        for (MicTestEntry child : children) {
            // Results are reset before starting and stay Unknown if start fails.
            child.setResult(eResult.Unknown);
        }
        if (!tester.start()) {
            // the extra failsafe test
            Toast.makeText(getContext(), R.string.msg_headset_plugged, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header is built only after the container's own children are inflated.
        headerView = new MicSectionView(this, null);
        headerView.setIcon(R.drawable.ic_microphone);
        headerView.setTitle(R.string.lbl_microphones);
        headerView.setCollapsible(false);
        headerView.setOnClickListener(this);
    }

    /**
     * Enable/disable automation test depending on availability signal.
     * @param enable flag
     */
    public void setTestEnabled(boolean enable) {
        headerView.setSectionEnabled(enable);
        if (!enable) {
            headerView.setHintRes(R.string.msg_headset_plugged);
        } else {
            headerView.setHint("");
        }
    }

}
