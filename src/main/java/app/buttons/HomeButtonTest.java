/*
 * Tests the home button: a close-system-dialogs broadcast with reason homekey counts as the press,
 * and regaining window focus as the release.
 */
package app.buttons;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

public class HomeButtonTest extends SystemDialogButtonTest {

    public HomeButtonTest(FragmentActivity activity) {
        super("HomeBtn", activity, "homekey", R.drawable.ic_btn_home, activity.getString(R.string.test_btn_home));
    }
}
