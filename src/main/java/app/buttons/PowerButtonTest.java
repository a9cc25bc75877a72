/*
 * Tests the power button through screen-off and screen-on broadcasts, which it listens to only
 * between start and stop.
 */
package app.buttons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

/**
 * The power button does not reach the app as a key: a press turns the screen off and the next one
 * turns it on again.
 */
public class PowerButtonTest extends ButtonTest {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off is the press and screen on the release, so the test passes once the
            // screen goes off and comes back on.
            onButton(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
        }
    };
    private boolean registered;

    public PowerButtonTest(FragmentActivity activity) {
        super("PowerBtn", activity, R.drawable.ic_btn_power, activity.getString(R.string.test_btn_power));
    }

    @Override
    public boolean start() {
        super.start();
        // The flag keeps a second start from registering the receiver twice and lets stop
        // unregister only what was registered, since unregistering an unknown receiver throws
        // IllegalArgumentException.
        if (!registered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            getContext().registerReceiver(receiver, filter);
            registered = true;
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        if (registered) {
            getContext().unregisterReceiver(receiver);
            registered = false;
        }
    }
}
