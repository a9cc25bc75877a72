/*
 * Base of the sensor rows. The constructor looks up the default sensor of the given type once.
 * start marks the test Missing when there is no sensor, and otherwise registers for readings at
 * the normal delay. Each reading goes through isPassingReading, and the first one that qualifies
 * unregisters the listener and passes the test; stop also unregisters. The listening flag keeps
 * register and unregister paired.
 */
package app.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdadex.nsystest.model.eResult;

import app.testing.SensorTestCase;

/**
 * Passes once the device's sensor of its type delivers a reading, and is Missing when the device
 * has no such sensor.
 */
public abstract class SensorListenerTest extends SensorTestCase implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Sensor sensor;
    private boolean listening;

    protected SensorListenerTest(String area, String group, String item, Context context, int sensorType, int iconRes, int titleRes) {
        super(area, group, item, context, iconRes, context.getString(titleRes));
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no sensor of this type. Readings only arrive after a successful
        // registration, so getSensor is non-null whenever isPassingReading runs.
        sensor = sensorManager.getDefaultSensor(sensorType);
    }

    protected Sensor getSensor() {
        return sensor;
    }

    @Override
    public boolean start() {
        super.start();
        if (sensor == null) {
            setResult(eResult.Missing);
            return false;
        }
        if (!listening) {
            // A failed registration leaves listening false, so start returns false and a later
            // start tries again.
            listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Also true when an earlier start is still listening.
        return listening;
    }

    @Override
    public void stop() {
        super.stop();
        stopListening();
    }

    private void stopListening() {
        if (listening) {
            // Removes this listener from every sensor it is on, which here is the one sensor.
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    /**
     * Whether the reading completes the test; any reading does unless a test says otherwise.
     */
    protected boolean isPassingReading(SensorEvent event) {
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isPassingReading(event)) {
            stopListening();
            setPassed(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
