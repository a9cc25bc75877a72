/*
 * Base for tests that draw their own row in a LinearLayout. createView inflates the layout, binds
 * the icon and title through ViewHolder and makes a tap call execute. Every later change of result
 * or selection calls refresh, which redraws only once the row exists. start asks prepare first and
 * records Missing when it refuses. The mode is only stored here: TestBase sets select, and isBusy
 * reads it.
 */
package app.tests;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.TestItem;
import testitems.TestRow;

/**
 * A test with a row of its own: icon, title and result. Tapping the row runs the test; the row
 * is dimmed while the test is not ready and highlighted while selected.
 */
public abstract class TestItem2 extends TestItem implements TestRow {

    /**
     * passive is the starting mode and the only one that isBusy treats as idle.
     */
    public enum TestMode {
        passive, playing, select
    }

    /**
     * The row's views.
     */
    public static class ViewHolder {
        public final View view;
        final ImageView result;

        /**
         * The icon and title are set once here; only the result image is kept for later updates.
         */
        ViewHolder(View view, int icon, String title) {
            this.view = view;
            ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(icon);
            ((TextView) view.findViewById(R.id.lbl_title)).setText(title);
            result = view.findViewById(R.id.img_result);
        }

        public void setClickListener(View.OnClickListener listener) {
            view.setOnClickListener(listener);
        }
    }

    private final int icon;
    private final int layout;
    private TestMode mode = TestMode.passive;
    private boolean selected;
    private ViewHolder viewHolder;

    public TestItem2(Context ctx, String area, String group, String item, int icon, int layout, String title) {
        super(area, group, item, title);
        this.icon = icon;
        this.layout = layout;
    }

    protected abstract boolean isReady();

    /**
     * Called when the page starts its tests; false when the test cannot run here.
     */
    public boolean prepare() {
        return true;
    }

    /**
     * A test that cannot be prepared is recorded as Missing.
     */
    @Override
    public boolean start() {
        if (!prepare()) {
            setResult(eResult.Missing);
            return false;
        }
        return true;
    }

    @Override
    public void createView(LinearLayout parent, LayoutInflater inflater) {
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it, so the explicit addView below adds it once.
        View view = inflater.inflate(layout, parent, false);
        viewHolder = new ViewHolder(view, icon, getTitle());
        viewHolder.setClickListener(v -> execute());
        parent.addView(view);
        // The first refresh draws any result that was set before the row existed.
        refresh();
    }

    @Override
    public String getTestKind() {
        return getKey();
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Shows the test's state in its row.
     */
    public void updateContainer() {
        eResult result = getResult();
        // Passed and Failed have their own icons; any other result, including none yet, shows the
        // grey check.
        viewHolder.result.setImageResource(eResult.Passed == result ? R.drawable.ic_check_passed
                : eResult.Failed == result ? R.drawable.ic_check_failed : R.drawable.ic_check_grey);
        // A row that isn't ready is drawn at half opacity, but its click listener stays set, so it
        // still takes taps.
        viewHolder.view.setAlpha(isReady() ? 1f : 0.5f);
        // Resource 0 clears the background when the row is not selected.
        viewHolder.view.setBackgroundResource(selected ? R.color.row_selected : 0);
    }

    /**
     * Brings the row up to date; nothing before the row exists.
     */
    public void refresh() {
        // updateContainer dereferences viewHolder without a check, so calls made before createView
        // must go through this guard.
        if (viewHolder != null) {
            updateContainer();
        }
    }

    @Override
    public void setResult(Result result) {
        // The row follows every result change, including the Missing that start records.
        super.setResult(result);
        refresh();
    }

    public TestMode getMode() {
        return mode;
    }

    public void setMode(TestMode mode) {
        this.mode = mode;
    }

    /**
     * True while the test plays or waits for the answer.
     */
    public boolean isBusy() {
        return mode != TestMode.passive;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        refresh();
    }
}
