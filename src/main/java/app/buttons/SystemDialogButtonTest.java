/*
 * Base for buttons the system handles itself. While started, it listens for close-system-dialogs
 * broadcasts and for the window's focus changes. A broadcast with its own reason is taken as the
 * press, and the window's next focus gain as the release; stop removes both listeners.
 */
package app.buttons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewTreeObserver;

/**
 * A navigation button that the system keeps to itself: a press closes the system dialogs with the
 * button's reason and takes the app away, and coming back gives the window its focus again.
 */
abstract class SystemDialogButtonTest extends ButtonTest {
    private final String reason;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts sent with another reason, such as the other button's, are ignored.
            if (reason.equals(intent.getStringExtra("reason"))) {
                onButton(true);
            }
        }
    };
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = hasFocus -> {
        // A focus gain with no press before it is dropped by onButton, so focus returning for
        // other causes does not pass the test.
        if (hasFocus) {
            onButton(false);
        }
    };
    private boolean registered;

    SystemDialogButtonTest(String key, Activity activity, String reason, int iconRes, String title) {
        super(key, activity, iconRes, title);
        this.reason = reason;
    }

    /**
     * The constructor takes only an Activity, which is what this cast expects.
     */
    private ViewTreeObserver getTreeObserver() {
        return ((Activity) getContext()).getWindow().getDecorView().getViewTreeObserver();
    }

    @Override
    public boolean start() {
        super.start();
        if (!registered) {
            getContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            getTreeObserver().addOnWindowFocusChangeListener(focusListener);
            registered = true;
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        if (registered) {
            getContext().unregisterReceiver(receiver);
            getTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            registered = false;
        }
    }
}
