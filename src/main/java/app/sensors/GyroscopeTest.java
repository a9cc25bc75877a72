/*
 * Gyroscope row. It passes on the first gyroscope reading and is Missing on devices without a
 * gyroscope.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;

import com.obdadex.nsystest.provision.R;

public class GyroscopeTest extends SensorListenerTest {

    public GyroscopeTest(Context context) {
        super("Sensors", "Sensors", "Gyroscope", context, Sensor.TYPE_GYROSCOPE, R.drawable.ic_gyroscope, R.string.test_gyroscope);
    }
}
