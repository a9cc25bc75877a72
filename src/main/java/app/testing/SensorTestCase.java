/*
 * Adds a click handler and a context to ListTestItem for rows on the Sensors and Buttons pages.
 * Once addTo has created the row, a tap goes to the subclass's own onClick when the subclass
 * implements View.OnClickListener. Otherwise the tap runs execute, unless the test is automatic.
 * Each resume calls showResultDialog, which does nothing unless a subclass overrides it.
 */
package app.testing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A test row of the Sensors and Buttons pages. A tap on the row dials for a dialable test, and
 * otherwise runs a test that does not run by itself; when the page comes back, the test may ask
 * the operator about what it launched.
 */
public abstract class SensorTestCase extends ListTestItem {
    private final Context context;

    protected SensorTestCase(String area, String group, String item, Context context, int iconRes, String title) {
        super(area, group, item, iconRes, title);
        this.context = context;
    }

    /**
     * The page's activity.
     */
    public Context getContext() {
        return context;
    }

    @Override
    public void addTo(LinearLayout parent, LayoutInflater inflater) {
        super.addTo(parent, inflater);
        // getView is non-null here, because super.addTo has just created the row.
        getView().setOnClickListener(this::onRowClicked);
    }

    private void onRowClicked(View view) {
        // Dialable takes priority, so a dialable row never calls execute on a tap.
        if (isDialable()) {
            ((View.OnClickListener) this).onClick(view);
        } else if (!isAutomatic()) {
            // The return value of execute is ignored; TestItem's own execute returns null.
            execute();
        }
    }

    /**
     * An automatic test runs by itself, so a tap on its row does nothing.
     */
    protected boolean isAutomatic() {
        return false;
    }

    /**
     * A dialable test places a call, through its own click listener, when its row is tapped.
     */
    protected boolean isDialable() {
        // Decided by type alone, so implementing View.OnClickListener is enough to make a test
        // dialable.
        return this instanceof View.OnClickListener;
    }

    /**
     * Asks the operator about what the test launched; called each time the page resumes.
     */
    public void showResultDialog() {
    }

    @Override
    public void resume() {
        super.resume();
        // Runs after the base resume on every resume, so an override is called again each time the
        // page comes back.
        showResultDialog();
    }
}
