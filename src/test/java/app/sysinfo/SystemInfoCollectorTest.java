/*
 * Fills a Robolectric device with phone permissions, a slot-0 IMEI, an account and a battery
 * state, then checks the JSON that SystemInfoCollector.collectSystemInfo builds from them.
 */
package app.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoCollectorTest {

    @Test
    public void collectsTheDeviceAndItsBattery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(0, "490154203237518");
        // The test expects FRP to read ON while this account is present.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.xiaomi"));
        // Sent sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED still returns it
        // although no receiver existed when it was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        JSONObject info = SystemInfoCollector.collectSystemInfo(app);
        JSONObject device = info.getJSONObject("device");
        // The model is whatever Build.MODEL holds under Robolectric, not a value the test sets.
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("490154203237518", device.getString("IMEI1"));
        assertEquals("ON", device.getString("FRP"));
        JSONObject battery = info.getJSONObject("battery");
        // Level and scale come back raw, not as a percentage.
        assertEquals(40, battery.getInt("level"));
        assertEquals(100, battery.getInt("scale"));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5.
        assertEquals(31.5, battery.getDouble("temperature"), 1e-6);
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.getInt("status"));
    }
}
