/*
 * Accelerometer row on the Sensors page. SensorListenerTest passes it on the first reading, or
 * marks it Missing when there is no sensor.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;

import com.obdadex.nsystest.provision.R;

public class AccelerometerTest extends SensorListenerTest {

    public AccelerometerTest(Context context) {
        super("Sensors", "Sensors", "Accelerometer", context, Sensor.TYPE_ACCELEROMETER, R.drawable.ic_accelerometer, R.string.test_accelerometer);
    }
}
