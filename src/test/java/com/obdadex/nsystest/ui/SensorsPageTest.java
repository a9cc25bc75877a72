/*
 * Opens MainActivity on the Sensors page after a login, shaping the device through Robolectric
 * shadows between login and launch via the device Runnable. The tests then feed sensor events,
 * scan broadcasts, location fixes and dialog answers, and read each test's verdict from App's
 * results store by key. They also find a test's row through the page's test list, whose order
 * matches the rows in the controls container. Every test uses try-with-resources, so the server
 * stops and the activity is destroyed even when an assertion fails.
 */
package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.List;

import app.heartrate.HeartRateTest;
import app.testing.TestItem;
import app.ui.tests.BaseTestFragment;
import app.ui.tests.ResultsFragment;

/**
 * The Sensors page through the main screen: PIN 56001 has every Sensors test, 56003 only the
 * accelerometer and GPS.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsPageTest {
    /**
     * Paired by index with KEYS: the sensor of type SENSORS[i] reports under KEYS[i], so the two
     * arrays must keep the same order and length.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT};
    private static final String[] KEYS = {"Accelerometer", "Gyroscope", "Compass", "Light"};

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app().getSystemService(App.SENSOR_SERVICE));
    }

    private static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors().addSensor(sensor);
        return sensor;
    }

    static eResult result(String key) {
        // A key that has no result yet reads as Unknown, not null.
        return app().getResults().get(key, eResult.Unknown);
    }

    /**
     * Returns null when the page has no test with the key, which the tests use to check that a row
     * is absent.
     */
    static TestItem test(MainScreen screen, String key) {
        for (TestItem test : ((BaseTestFragment) screen.page()).getTests()) {
            if (test.getKey().equals(key)) {
                return test;
            }
        }
        return null;
    }

    static View row(MainScreen screen, String key) {
        List<TestItem> tests = ((BaseTestFragment) screen.page()).getTests();
        // A row's position in controls equals its test's position in getTests.
        return ((ViewGroup) screen.page().getView().findViewById(R.id.controls)).getChildAt(tests.indexOf(test(screen, key)));
    }

    static void tap(MainScreen screen, String key) {
        row(screen, key).performClick();
        ShadowLooper.idleMainLooper();
    }

    static MainScreen open(String pin, Runnable device) throws Exception {
        // Login only, so device state can be set before the activity reads it.
        MainScreen screen = MainScreen.login(pin);
        // Installed from a file, as a provisioning app is.
        shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(), null, null);
        // The device runs after login and before launch, so the page sees this state when it is
        // created.
        device.run();
        screen.launch(null);
        return screen;
    }

    @Test
    public void sensorRowsPassOnTheirReadings() throws Exception {
        Sensor[] added = new Sensor[SENSORS.length];
        try (MainScreen screen = open("56001", () -> {
            // The array captures the Sensor objects the lambda creates, so events can be sent to
            // them later.
            for (int i = 0; i < SENSORS.length; i++) added[i] = addSensor(SENSORS[i]);
            // The heart-rate sensor is added but only looked up again later, through
            // getSensorList.
            addSensor(Sensor.TYPE_HEART_RATE);
        })) {
            // With the sensors present and a file install, General has already passed at launch.
            assertEquals(eResult.Passed, result("General"));
            for (int i = 0; i < SENSORS.length; i++) {
                assertEquals(eResult.Unknown, result(KEYS[i]));
                // A single event with any three values passes each motion or environment row;
                // every row starts at Unknown.
                sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(added[i], new float[]{1, 2, 3}).build(), added[i]);
                assertEquals(KEYS[i], eResult.Passed, result(KEYS[i]));
            }
            ImageView check = row(screen, "Accelerometer").findViewById(R.id.img_check);
            // The row's check icon switches to the passed drawable.
            assertEquals(R.drawable.ic_check_passed, shadowOf(check.getDrawable()).getCreatedFromResId());
            assertEquals(eResult.Unknown, result("HRM"));
            Sensor heart = sensors().getSensorList(Sensor.TYPE_HEART_RATE).get(0);
            // One heart-rate reading of 70 passes HRM.
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(heart, new float[]{70}).build(), heart);
            assertEquals(eResult.Passed, result("HRM"));
        }
    }

    @Test
    public void withoutSensorsTheRowsAreMissingAndGeneralFails() throws Exception {
        // With no sensors added, every sensor row is recorded as Missing at launch.
        try (MainScreen screen = open("56001", () -> { })) {
            for (String key : KEYS) {
                assertEquals(key, eResult.Missing, result(key));
            }
            // The HRM row still exists without the sensor, as a HeartRateTest whose result is
            // Missing.
            assertTrue(test(screen, "HRM") instanceof HeartRateTest);
            assertEquals(eResult.Missing, result("HRM"));
            // General fails because sensors are missing.
            assertEquals(eResult.Failed, result("General"));
            // No SIM list and no subscription: the generic network row fails.
            assertEquals(eResult.Failed, result("Network"));
        }
        // Installed from the Play Store: no General row.
        try (MainScreen screen = MainScreen.login("56001")) {
            // Here the installer is set to a store package name rather than null, and no General
            // row is created.
            shadowOf(app().getPackageManager()).setInstallSourceInfo(app().getPackageName(), null, "com.android.vending");
            screen.launch(null);
            assertEquals(null, test(screen, "General"));
        }
    }

    @Test
    public void wifiIsTurnedOnAndTheScanDecides() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(App.WIFI_SERVICE);
        try (MainScreen screen = open("56001", () -> {
            // The device reports Wi-Fi hardware but has it switched off before launch.
            shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
            wifi.setWifiEnabled(false);
        })) {
            // The page switched Wi-Fi on by itself.
            assertTrue(wifi.isWifiEnabled());
            assertEquals(eResult.Unknown, result("WiFi"));
            shadowOf(wifi).setScanResults(Collections.emptyList());
            // An empty scan result fails WiFi.
            app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(eResult.Failed, result("WiFi"));
            // One scan result, even an empty ScanResult, passes it.
            shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
            app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(eResult.Passed, result("WiFi"));
        }
    }

    @Test
    public void bluetoothIsTurnedOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try (MainScreen screen = open("56001", () -> {
            shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
            // The adapter is off before launch; the page switching it on is enough to pass
            // Bluetooth.
            shadowOf(adapter).setEnabled(false);
        })) {
            assertTrue(adapter.isEnabled());
            assertEquals(eResult.Passed, result("Bluetooth"));
        }
    }

    @Test
    public void eachSimRowDialsAndRecordsTheAnswer() throws Exception {
        // Two active subscriptions, in slots 0 and 1, give per-SIM rows instead of the generic
        // Network row.
        try (MainScreen screen = open("56001", () -> shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo()))) {
            assertEquals(null, test(screen, "Network"));
            // Sim2 has already passed at launch without dialing; only Sim1 is driven below.
            assertEquals(eResult.Passed, result("Sim2"));
            // The negative answer runs first and the positive second, so the loop checks that a
            // later answer overwrites Failed with Passed.
            for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                tap(screen, "Sim1");
                Intent dial = shadowOf(screen.activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_DIAL, dial.getAction());
                // The dial data is compared as the encoded URI string.
                assertEquals("tel:*%2306%23", dial.getDataString());
                // Back from the dialer, the row asks how the call went.
                screen.controller.pause().resume();
                ShadowLooper.idleMainLooper();
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                ShadowLooper.idleMainLooper();
                // The positive button records Passed and the negative records Failed.
                assertEquals(button == AlertDialog.BUTTON_POSITIVE ? eResult.Passed : eResult.Failed, result("Sim1"));
            }
        }
    }

    @Test
    public void theNetworkRowPassesOnASubscription() throws Exception {
        // A single subscription with a carrier name keeps the generic Network row and passes it.
        try (MainScreen screen = open("56001", () -> shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Carrier").buildSubscriptionInfo()))) {
            assertEquals(eResult.Passed, result("Network"));
        }
    }

    @Test
    public void locationRowsPassOnAFixAndAreMissingWithoutTheirProvider() throws Exception {
        LocationManager locations = (LocationManager) app().getSystemService(App.LOCATION_SERVICE);
        // Without the network provider, Geolocation is Missing at launch while GPS waits for a
        // fix.
        try (MainScreen screen = open("56001", () -> shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER))) {
            assertEquals(eResult.Missing, result("Geolocation"));
            assertEquals(eResult.Unknown, result("GPS"));
            // A simulated GPS fix passes the GPS row.
            shadowOf(locations).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
            ShadowLooper.idleMainLooper();
            assertEquals(eResult.Passed, result("GPS"));
        }
    }

    @Test
    public void thePageMovesOnOnceEveryTestHasPassed() throws Exception {
        Sensor[] accelerometer = new Sensor[1];
        // PIN 56003's page holds only the accelerometer and GPS, so passing both ends the page.
        try (MainScreen screen = open("56003", () -> accelerometer[0] = addSensor(Sensor.TYPE_ACCELEROMETER))) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer[0], new float[]{0, 0, 9.8f}).build(), accelerometer[0]);
            ShadowLooper.idleMainLooper();
            // After the accelerometer passes, GPS is still open and the page stays at index 0.
            assertEquals(0, screen.pageIndex());
            shadowOf((LocationManager) app().getSystemService(App.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
            ShadowLooper.idleMainLooper();
            // The GPS fix completes the page, which moves on to Results by itself.
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test
    public void leavingThePageFailsWhatIsStillUnknown() throws Exception {
        Sensor[] accelerometer = new Sensor[1];
        try (MainScreen screen = open("56003", () -> accelerometer[0] = addSensor(Sensor.TYPE_ACCELEROMETER))) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer[0], new float[]{0, 0, 9.8f}).build(), accelerometer[0]);
            // Leaving the page early keeps the accelerometer's Passed result and turns GPS's
            // Unknown into Failed.
            screen.activity.showResults();
            ShadowLooper.idleMainLooper();
            assertEquals(eResult.Passed, result("Accelerometer"));
            assertEquals(eResult.Failed, result("GPS"));
        }
    }
}
