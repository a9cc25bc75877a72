/*
 * A sensor test that needs no user: it runs its check as soon as it starts and passes when
 * SensorManager lists at least one sensor of any type.
 */
package app.general;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

/**
 * The device's sensors in general: passes when the sensor service lists any sensor.
 */
public class GeneralTest extends SensorTestCase {

    public GeneralTest(Context context) {
        super("Sensors", "General", "General", context, R.drawable.ic_general, context.getString(R.string.test_general));
    }

    @Override
    public boolean start() {
        super.start();
        execute();
        return true;
    }

    @Override
    public Boolean execute() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL asks for every sensor type at once, so one non-empty list is enough to pass.
        boolean passed = !sensorManager.getSensorList(Sensor.TYPE_ALL).isEmpty();
        setPassed(passed);
        return passed;
    }
}
