/*
 * Tests the recents button: a close-system-dialogs broadcast with reason recentapps counts as the
 * press, and regaining window focus as the release.
 */
package app.buttons;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

public class RecentsButtonTest extends SystemDialogButtonTest {

    public RecentsButtonTest(FragmentActivity activity) {
        super("MenuRecentBtn", activity, "recentapps", R.drawable.ic_btn_recents, activity.getString(R.string.test_btn_recents));
    }
}
