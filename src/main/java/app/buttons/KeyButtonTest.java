/*
 * Tests a button delivered as key events: keys with the stored code become presses and releases,
 * and all others are left unclaimed.
 */
package app.buttons;

import androidx.fragment.app.FragmentActivity;

/**
 * A button that reaches the app as a key code.
 */
public class KeyButtonTest extends ButtonTest {
    private final int keyCode;

    public KeyButtonTest(String key, FragmentActivity activity, int keyCode, int iconRes, String title) {
        super(key, activity, iconRes, title);
        this.keyCode = keyCode;
    }

    @Override
    public boolean handleKey(int keyCode, boolean down) {
        // Returning false leaves a key with another code unclaimed.
        if (keyCode != this.keyCode) {
            return false;
        }
        onButton(down);
        return true;
    }
}
