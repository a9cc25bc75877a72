/*
 * Wraps a result bar: the constructor finds the icon and binds the retry and continue listeners
 * once, and afterwards showResult and hide change only the icon and the visibility.
 */
package app.ui.widget;

import android.view.View;
import android.widget.ImageView;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.TestItem;

/**
 * The bar a page shows once its test has a result: the result's icon, a button to run the test
 * again and one to go on. Its container is a view_button_bar layout.
 */
public class ButtonBar {
    private final View container;
    private final ImageView resultIcon;

    public ButtonBar(View container, View.OnClickListener retryListener, View.OnClickListener continueListener) {
        this.container = container;
        resultIcon = container.findViewById(R.id.img_result);
        container.findViewById(R.id.btn_retry).setOnClickListener(retryListener);
        container.findViewById(R.id.btn_continue).setOnClickListener(continueListener);
    }

    public void showResult(TestItem item) {
        // Anything but Passed, including a result not yet set, shows the failed icon.
        resultIcon.setImageResource(eResult.Passed == item.getResult() ? R.drawable.ic_check_passed : R.drawable.ic_check_failed);
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    /**
     * Back to the state before a result: hidden.
     */
    public void reset() {
        hide();
    }
}
