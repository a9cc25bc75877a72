/*
 * Runs connectivity, motion, heart-rate and location checks chosen from the configuration's
 * "Sensors" page. onHostReady fills the test list group by group, onCreateView adds a row for each
 * test, and onStartTests starts them once any tutorial is dismissed. Each item reports changes
 * through onTestChanged, which asks the host whether the page is done. Deactivation stops the
 * tests, and destruction also empties the list.
 */
package app.ui.tests;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.List;

import app.general.GeneralTest;
import app.heartrate.HeartRateSensorTest;
import app.heartrate.HeartRateTest;
import app.location.GeolocationTest;
import app.location.GpsTest;
import telephony.NetworkTest;
import telephony.SimTestFactory;
import app.sensors.AccelerometerTest;
import app.sensors.CompassTest;
import app.sensors.GyroscopeTest;
import app.sensors.LightSensorTest;
import app.testing.ListTestItem;
import app.testing.TestItem;
import app.sysinfo.PlayStoreChecker;
import app.sensortest.BluetoothTest;
import app.sensortest.WifiTest;

public class SensorsFragment extends BaseTestFragment implements TestItem.Listener {

    /**
     * List order is display order: general, then wireless, sensors and location.
     */
    private final List<ListTestItem> tests = new ArrayList<>();

    public static SensorsFragment newInstance() {
        return new SensorsFragment();
    }


    /**
     * Only stops the items; stopTests does nothing if they were never started.
     */
    private void resetTests() {
        stopTests();
    }

    @Override
    public List<TestItem> getTests() {
        return new ArrayList<>(tests);
    }

    @Override
    protected void onStartTests() {
        BaseTestFragment2.ActivityHost host = getActivityHost();
        host.setNextEnabled(true);
        host.setPrevEnabled(true);
        host.setKeepScreenOn(true);
        host.setSwipeEnabled(true);
        host.setTimeout(120);
        host.setTitleVisible(true);
        startTests();
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_sensors;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_sensors;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_list, null);
        LinearLayout bar = view.findViewById(R.id.controls);
        for (ListTestItem test : tests) {
            test.addTo(bar, inflater);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetTests();
        // Cleared after stopping, so a later onHostReady starts from an empty list.
        tests.clear();
    }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost host) {
        super.onHostReady(host);

        Configuration config = getConfiguration();
        FragmentActivity activity = requireActivity();

        Configuration.Page page = config.getPage("Sensors");
        if (page.hasGroup("General")) {
            // The general test is added only when PlayStoreChecker.isInstalledFromPlayStore
            // returns false.
            if (!PlayStoreChecker.isInstalledFromPlayStore(requireContext())) {
                tests.add(new GeneralTest(activity));
            }
        }
        if (page.hasGroup("Wireless")) {
            Configuration.Group group = page.getGroup("Wireless");
            if (group.hasTest("WiFi")) {
                tests.add(new WifiTest(activity, true));
            }
            if (group.hasTest("Bluetooth")) {
                tests.add(new BluetoothTest(activity, true));
            }
            if (group.hasTest("Network")) {
                // When SimTestFactory.addTelephonyTests returns false, a single NetworkTest is
                // added instead.
                if (!SimTestFactory.addTelephonyTests(activity, tests, getConfiguration()))
                    tests.add(new NetworkTest(activity, getConfiguration()));
            }
        }
        if (page.hasGroup("Sensors")) {
            Configuration.Group group = page.getGroup("Sensors");
            if (group.hasTest("Accelerometer")) {
                tests.add(new AccelerometerTest(activity));
            }
            if (group.hasTest("Gyroscope")) {
                tests.add(new GyroscopeTest(activity));
            }
            if (group.hasTest("Compass")) {
                tests.add(new CompassTest(activity));
            }
            if (group.hasTest("Light"))
                tests.add(new LightSensorTest(activity));

            if (group.hasTest("HRM")) {
                // Below API 21 no heart-rate test is added at all; otherwise the sensor variant is
                // tried first, and HeartRateTest is the fallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!HeartRateSensorTest.addIfSupported(activity, tests))
                        tests.add(new HeartRateTest(activity));
                }
            }
        }
        if (page.hasGroup("Location")) {
            Configuration.Group group = page.getGroup("Location");
            if (group.hasTest("GPS")) {
                tests.add(new GpsTest(activity));
            }
            if (group.hasTest("Geolocation")) {
                tests.add(new GeolocationTest(activity));
            }
        }

        // Set after the list is complete, so items added by the factory helpers get the listener
        // as well.
        for (TestItem g : getTests())
            g.setListener(this);
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        resetTests();
    }

    @Override
    public void onTestChanged(TestItem test) {
        // Any change to any item triggers the check; the returned value is ignored.
        finishIfDone();
    }
}
