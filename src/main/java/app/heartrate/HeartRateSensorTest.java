/*
 * Heart-rate sensor row that passes on the sensor's first reading. The row is added to a page's
 * list only when the device has a default heart-rate sensor.
 */
package app.heartrate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.provision.R;

import java.util.List;

import app.sensors.SensorListenerTest;
import app.testing.ListTestItem;

/**
 * Heart rate from the platform's heart-rate sensor: passes once it delivers a reading.
 */
public class HeartRateSensorTest extends SensorListenerTest {

    private HeartRateSensorTest(Context context) {
        // The constructor is private, so addIfSupported is the only way to create the row, and the
        // row never exists without the sensor.
        super("Sensors", "Sensors", "HRM", context, Sensor.TYPE_HEART_RATE, R.drawable.ic_heart_rate, R.string.test_heart_rate);
    }

    /**
     * Adds the test when the device has a heart-rate sensor, and tells whether it did.
     */
    public static boolean addIfSupported(FragmentActivity activity, List<ListTestItem> list) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor the list is left unchanged and the caller gets false, which tells it
        // that no row was added.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE) == null) {
            return false;
        }
        list.add(new HeartRateSensorTest(activity));
        return true;
    }
}
