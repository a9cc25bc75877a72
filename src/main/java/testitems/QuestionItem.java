/*
 * A question row that needs no preparation and puts its question to the operator as soon as its
 * view is built.
 */
package testitems;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.provision.R;

import app.tests.TestBase;

/**
 * One configured question: the operator answers yes (Passed) or no (Failed) in its row, and taps
 * the row to answer again.
 */
public class QuestionItem extends TestBase {

    public QuestionItem(String area, String group, String item) {
        super(App.getInstance(), area, group, item, R.drawable.ic_question, R.layout.view_test_basic, item);
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    public void createView(LinearLayout parent, LayoutInflater inflater) {
        super.createView(parent, inflater);
        // Asking right after the row is built means the question appears without any tap.
        execute();
    }

    @Override
    public Boolean execute() {
        // The answer from the confirm prompt goes straight to setPassed; execute returns true at
        // once, before any answer arrives.
        askConfirm(R.drawable.ic_question, this::setPassed);
        return true;
    }
}
