/*
 * Shows a test group header with an overall state icon, a title and a collapsible list of
 * per-check rows. addResult inflates one row per check, picks its icon from the result value and
 * adds a sub-row for each titled extra; rows go into the results container found in
 * onFinishInflate. Clicking the toggle or the state icon flips the container between visible and
 * gone, and setOverallResult folds the list on pass and opens it on failure. The view lookups are
 * skipped in the layout editor, so the other methods expect a real inflation.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

public class ResultsListHeader extends LinearLayout implements View.OnClickListener {

    private LinearLayout resultsContainer;

    private ImageView expandToggle;

    private ImageView stateIcon;

    public ResultsListHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void addResult(final LayoutInflater inflater,
            final String title,
            final Result result) {

        // Inflated without attaching and then added to resultsContainer rather than to this
        // header, so onFinishInflate must already have run.
        final View newResult = inflater.inflate(R.layout.view_result_entry, this, false);
        ((TextView) newResult.findViewById(R.id.lbl_title)).setText(title);
        final ImageView resultState = newResult.findViewById(R.id.img_check);
        // Missing gets a grey check, Unknown clears the icon, Passed gets the passed icon, and any
        // other value falls through to the failed icon.
        if (eResult.Missing == result.value) {
            resultState.setImageResource(R.drawable.ic_check_grey);
        } else if (eResult.Unknown == result.value) {
            resultState.setImageDrawable(null);
        } else {
            final int iconResourceId;
            if (eResult.Passed == result.value) {
                iconResourceId = R.drawable.ic_check_passed;
            }
            else {
                iconResourceId = R.drawable.ic_check_failed;
            }
            resultState.setImageResource(iconResourceId);
        }

        // Extras are optional; each titled entry becomes a name and value row inside this entry's
        // own extras container, in the map's iteration order.
        if (result.extras != null) {

            final LinearLayout extrasContainer = newResult.findViewById(R.id.cnt_extras);

            for (final Result.Extra extra : result.extras.values()) {

                // name is a string resource id; 0 means no title
                if(extra.name == 0) {
                    continue;
                }

                final View extraItem = inflater.inflate(R.layout.view_result_entry_extra, extrasContainer, false);

                ((TextView) extraItem.findViewById(R.id.lbl_extras_title)).setText(extra.name);
                ((TextView) extraItem.findViewById(R.id.lbl_extras_value)).setText(extra.visual);

                extrasContainer.addView(extraItem);
            }
        }

        resultsContainer.addView(newResult);
    }

    public void setExpanded(final boolean expanded) {
        // Container visibility and toggle icon change together so the icon stays in step with the
        // list.
        resultsContainer.setVisibility(expanded ? VISIBLE : GONE);

        expandToggle.setImageResource(expanded ? R.drawable.ic_expand : R.drawable.ic_collapse);
    }

    @Override
    public void onClick(final View v) {
        // A list that is GONE becomes expanded and any other state collapses, so each click
        // toggles.
        setExpanded(GONE == resultsContainer.getVisibility());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In layout previews the lookups are skipped, leaving the fields null.
        if (isInEditMode()) {
            return;
        }

        resultsContainer = findViewById(R.id.results);

        expandToggle = findViewById(R.id.btn_expand_toggle);
        expandToggle.setOnClickListener(this);

        stateIcon = findViewById(R.id.img_state);
        // The state icon works as a second expand toggle.
        stateIcon.setOnClickListener(this);
    }

    public void setOverallResult(boolean overallPassed) {
        stateIcon.setImageResource(overallPassed ? R.drawable.ic_result_cmn_ok : R.drawable.ic_result_cmn_error);
        // A failed group opens to show its rows; a passed group stays folded.
        setExpanded(!overallPassed);
    }

    public void setTitle(String testName) {
        ((TextView)findViewById(R.id.header_title)).setText(testName);
    }
}
