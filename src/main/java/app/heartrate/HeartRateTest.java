/*
 * Heart-rate row for devices without the sensor: starting it records Missing at once and reports
 * that nothing started.
 */
package app.heartrate;

import android.content.Context;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

/**
 * The heart-rate row of a device whose platform offers no heart-rate sensor: it is Missing.
 */
public class HeartRateTest extends SensorTestCase {

    public HeartRateTest(Context context) {
        super("Sensors", "Sensors", "HRM", context, R.drawable.ic_heart_rate, context.getString(R.string.test_heart_rate));
    }

    @Override
    public boolean start() {
        super.start();
        setResult(eResult.Missing);
        // False, because no listener or work is left running.
        return false;
    }
}
