/*
 * Passes once the battery reports wireless charging. execute checks the current sticky battery
 * state immediately. Between start and stop, a registered receiver repeats the same check on every
 * battery change. Other plug states only update a prompt message.
 */
package app.test.battery;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

public class WirelessChargeTest extends SensorTestCase {
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    private boolean registered;

    public WirelessChargeTest(Context context) {
        super("Buttons", "Sensors", "QI", context, R.drawable.ic_wireless_charge, App.getInstance().getString(R.string.test_wireless_charge));
    }

    private void onBatteryChanged(Intent intent) {
        // 0 is used when the extra is absent, which is the same value reported while unplugged.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        if (BatteryManager.BATTERY_PLUGGED_WIRELESS == plugged) {
            setPassed(true);
            setMessage("");
        } else {
            // AC or USB power asks for the cable to be removed. Any other value prompts to place
            // the device on the charger. This never marks the test failed.
            setMessage(((BatteryManager.BATTERY_PLUGGED_AC == plugged) || (BatteryManager.BATTERY_PLUGGED_USB == plugged)) ? R.string.lbl_disconnect_usb_charger : R.string.lbl_place_on_qi_charger);
        }
    }

    @Override
    public boolean start() {
        super.start();
        App.getInstance().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registered = true;
        return true;
    }

    @Override
    public void stop() {
        super.stop();

        // The flag ensures unregisterReceiver runs only after a matching registration, since
        // unregistering an unknown receiver throws.
        if (registered) {
            App.getInstance().unregisterReceiver(receiver);
        }

        registered = false;
    }

    @Override
    public Boolean execute() {
        setResult(eResult.Unknown);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this just reads the last sticky battery broadcast, which may be
        // null.
        Intent batteryStatus = App.getInstance().registerReceiver(null, filter);

        if (null != batteryStatus) {
            onBatteryChanged(batteryStatus);
        }

        return true;
    }
}
