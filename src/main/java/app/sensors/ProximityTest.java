/*
 * Proximity row on the Buttons page. It overrides the reading check so that a near reading has to
 * come before a passing far one.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.obdadex.nsystest.provision.R;

/**
 * Passes when the proximity sensor reports near and then far: a hand over the sensor, then away.
 */
public class ProximityTest extends SensorListenerTest {
    /**
     * Set by the first near reading and never cleared, so every later far reading passes.
     */
    private boolean near;

    public ProximityTest(Context context) {
        super("Buttons", "Sensors", "Proximity", context, Sensor.TYPE_PROXIMITY, R.drawable.ic_proximity, R.string.test_proximity);
    }

    /**
     * The sensor reports far as its maximum range and near as anything closer.
     */
    @Override
    protected boolean isPassingReading(SensorEvent event) {
        // values[0] is the distance. With a maximum range of 5, a reading of 0 sets near and
        // returns false, and a later reading of 5 returns true.
        if (event.values[0] < getSensor().getMaximumRange()) {
            near = true;
            return false;
        }
        return near;
    }
}
