/*
 * Location test on the network provider under the Geolocation item. LocationTest does all the
 * listening and passing.
 */
package app.location;

import android.content.Context;
import android.location.LocationManager;

import com.obdadex.nsystest.provision.R;

/**
 * Location from the network provider.
 */
public class GeolocationTest extends LocationTest {

    public GeolocationTest(Context context) {
        super("Geolocation", context, LocationManager.NETWORK_PROVIDER, R.drawable.ic_geolocation, R.string.test_geolocation);
    }
}
