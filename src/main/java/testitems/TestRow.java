package testitems;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A test shown as one row of a page's list.
 */
public interface TestRow {

    /**
     * Builds the row and adds it to the parent.
     */
    void createView(LinearLayout parent, LayoutInflater inflater);

    /**
     * The kind of test, its item key, as the automated audio run matches it.
     */
    String getTestKind();
}
