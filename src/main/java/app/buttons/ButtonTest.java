/*
 * Tracks one press of a hardware button: subclasses turn whatever signal they get into onButton
 * calls, and a release that follows a press marks the test passed. handleKey returns false here,
 * so only key-code subclasses claim keys.
 */
package app.buttons;

import android.content.Context;

import app.testing.SensorTestCase;

/**
 * A hardware button's test: it passes when the button is pressed and then released while the page
 * is shown.
 */
public abstract class ButtonTest extends SensorTestCase {
    private boolean pressed;

    protected ButtonTest(String key, Context context, int iconRes, String title) {
        super("Buttons", "Buttons", key, context, iconRes, title);
    }

    /**
     * Offered each key down (true) and up (false) that the page receives; true claims the key.
     */
    public boolean handleKey(int keyCode, boolean down) {
        return false;
    }

    /**
     * A release without an earlier press is ignored, and each later press followed by a release
     * sets passed again.
     */
    protected void onButton(boolean down) {
        if (down) {
            pressed = true;
        } else if (pressed) {
            pressed = false;
            setPassed(true);
        }
    }
}
