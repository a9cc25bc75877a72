/*
 * Location test on the GPS provider under the GPS item. All behaviour comes from LocationTest.
 */
package app.location;

import android.content.Context;
import android.location.LocationManager;

import com.obdadex.nsystest.provision.R;

public class GpsTest extends LocationTest {

    public GpsTest(Context context) {
        super("GPS", context, LocationManager.GPS_PROVIDER, R.drawable.ic_gps, R.string.test_gps);
    }
}
