/*
 * Light sensor row. It passes on the first ambient-light reading and is Missing when the device
 * has no light sensor.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;

import com.obdadex.nsystest.provision.R;

public class LightSensorTest extends SensorListenerTest {

    public LightSensorTest(Context context) {
        super("Sensors", "Sensors", "Light", context, Sensor.TYPE_LIGHT, R.drawable.ic_light, R.string.test_light);
    }
}
