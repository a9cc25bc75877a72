/*
 * Base of the list-row tests. addTo inflates view_list_test_item into the parent, fills in the
 * icon and title once, and keeps the row. The message and the result can change at any time.
 * setMessage and setResult both call updateView, which redraws the message line and the result
 * icon from the stored message and from the result held in the app's Results. Before addTo there
 * is no row, so updates are only stored and appear when the row is added.
 */
package app.testing;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

/**
 * A test shown as one row of a page's list: its icon, its title, a message line and the icon of
 * its result.
 */
public abstract class ListTestItem extends TestItem {
    private final int iconRes;
    /**
     * Starts empty, so a new row shows no message line.
     */
    private String message = "";
    private View view;

    protected ListTestItem(String area, String group, String item, int iconRes, String title) {
        super(area, group, item, title);
        this.iconRes = iconRes;
    }

    /**
     * Adds the test's row at the end of the list.
     */
    public void addTo(LinearLayout parent, LayoutInflater inflater) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params. The
        // row is then added to the parent explicitly.
        view = inflater.inflate(R.layout.view_list_test_item, parent, false);
        ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.lbl_title)).setText(getTitle());
        parent.addView(view);
        // Shows any message or result that was set before the row existed.
        updateView();
    }

    /**
     * The row, or null before addTo.
     */
    protected View getView() {
        return view;
    }

    /**
     * The message line under the title; an empty message hides it.
     */
    public void setMessage(String message) {
        this.message = message;
        updateView();
    }

    public void setMessage(int messageRes) {
        // The text is resolved through the application instance's resources.
        setMessage(App.getInstance().getString(messageRes));
    }

    @Override
    public void setResult(Result result) {
        // super stores the result and notifies the listener before the row is redrawn. TestItem's
        // setResult(eResult) also ends here, because it calls this overridden method.
        super.setResult(result);
        updateView();
    }

    /**
     * As on the Results page: Missing shows a grey check and Unknown no icon.
     */
    private void updateView() {
        // With no row yet, there is nothing to draw; the next addTo draws the current state.
        if (view == null) {
            return;
        }
        TextView messageLabel = view.findViewById(R.id.lbl_message);
        messageLabel.setText(message);
        messageLabel.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        ImageView resultIcon = view.findViewById(R.id.img_check);
        // Read back from Results rather than taken from the argument, so the row always shows the
        // stored value, whichever path set it.
        eResult result = getResult();
        if (eResult.Unknown == result) {
            resultIcon.setImageDrawable(null);
        } else if (eResult.Missing == result) {
            resultIcon.setImageResource(R.drawable.ic_check_grey);
        } else {
            // Any result other than Passed, such as Failed, shows the failed icon.
            resultIcon.setImageResource(eResult.Passed == result ? R.drawable.ic_check_passed : R.drawable.ic_check_failed);
        }
    }
}
