/*
 * Compass row, read from the magnetic-field sensor. It passes on the sensor's first reading.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;

import com.obdadex.nsystest.provision.R;

public class CompassTest extends SensorListenerTest {

    public CompassTest(Context context) {
        super("Sensors", "Sensors", "Compass", context, Sensor.TYPE_MAGNETIC_FIELD, R.drawable.ic_compass, R.string.test_compass);
    }
}
