/*
 * The proximity test under another class. The constructor only forwards to ProximityTest, so all
 * behaviour is ProximityTest's.
 */
package app.sensors;

import android.content.Context;

/**
 * The proximity test offered where a camera is available (API 21 and later); it passes on the
 * same near-then-far readings.
 */
public class ExtendedProximityTest extends ProximityTest {

    public ExtendedProximityTest(Context context) {
        super(context);
    }
}
