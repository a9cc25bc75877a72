/*
 * Base of the location rows. start checks that the provider exists, then registers for updates on
 * the main looper. The first fix removes the listener and passes the test, and stop removes it as
 * well. The listening flag keeps register and remove paired however often start and stop are
 * called.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obdadex.nsystest.model.eResult;

import app.testing.SensorTestCase;

/**
 * Passes on a location fix from its provider, and is Missing when the device has no such
 * provider.
 */
public abstract class LocationTest extends SensorTestCase implements LocationListener {
    private final LocationManager locationManager;
    private final String provider;
    private boolean listening;

    protected LocationTest(String item, Context context, String provider, int iconRes, int titleRes) {
        super("Sensors", "Location", item, context, iconRes, context.getString(titleRes));
        this.provider = provider;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean start() {
        super.start();
        // getAllProviders lists disabled providers too, so a provider that is present but switched
        // off still starts listening instead of being Missing.
        if (!locationManager.getAllProviders().contains(provider)) {
            setResult(eResult.Missing);
            return false;
        }
        if (!listening) {
            // Updates are asked for every 1000 ms with no minimum distance, and the callbacks
            // arrive on the main thread.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
            listening = true;
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        stopListening();
    }

    private void stopListening() {
        if (listening) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates are removed before the test passes, so only the first fix counts.
        stopListening();
        setPassed(true);
    }

    // These three are abstract in LocationListener before API 30.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
