/*
 * Adds a key button test for KEYCODE_BIXBY, but only on devices whose key maps report that key
 * code.
 */
package app.buttons;

import android.view.KeyCharacterMap;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

import java.util.List;

/**
 * The Bixby key of Samsung devices, which reaches the app as its own key code.
 */
public class BixbyButtonTest extends KeyButtonTest {
    static final int KEYCODE_BIXBY = 1082;

    private BixbyButtonTest(FragmentActivity activity) {
        super("BixbyBtn", activity, KEYCODE_BIXBY, R.drawable.ic_btn_bixby, activity.getString(R.string.test_btn_bixby));
    }

    /**
     * Adds the test when the device has the key, and tells whether it did.
     */
    public static boolean addIfSupported(FragmentActivity activity, List<ButtonTest> list) {
        // deviceHasKey asks the system key character maps; the boolean result tells the caller
        // whether the list grew.
        if (!KeyCharacterMap.deviceHasKey(KEYCODE_BIXBY)) {
            return false;
        }
        list.add(new BixbyButtonTest(activity));
        return true;
    }
}
