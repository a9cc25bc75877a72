package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.device.ShellUtil;
import app.gl.LoadSurfaceView;
import app.ui.tests.BatteryTestFragment;
import app.ui.tests.ResultsFragment;

/**
 * The Battery page with the configuration of PIN 21011: a load test of one second, from above
 * 30%, allowing 5% of discharge. PIN 21013 has the page without the load test.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPageTest {
    private static final String PIN = "21011";

    private static void battery(MainScreen screen, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        screen.app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static View view(MainScreen screen, int id) {
        return screen.page().getView().findViewById(id);
    }

    private static String text(MainScreen screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private static void click(MainScreen screen, int id) {
        view(screen, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static MainScreen open(int level) throws Exception {
        MainScreen screen = MainScreen.login(PIN);
        battery(screen, level, 0);
        screen.launch(null);
        return screen;
    }

    @Test
    public void showsTheBatteryStateFromItsBroadcasts() throws Exception {
        try (MainScreen screen = open(80)) {
            assertTrue(screen.page() instanceof BatteryTestFragment);
            assertEquals("80%", text(screen, R.id.lbl_level));
            assertEquals("Not charging", text(screen, R.id.lbl_charging));
            assertEquals("00:01", text(screen, R.id.lbl_test_time));
            assertEquals("5%", text(screen, R.id.lbl_discharge_level));
            assertTrue(view(screen, R.id.btn_start).isEnabled());
            assertEquals(View.GONE, view(screen, R.id.lbl_unplug_hint).getVisibility());

            // Charging blocks Start, and so does a level at the minimum.
            battery(screen, 80, BatteryManager.BATTERY_PLUGGED_AC);
            assertEquals("Charging", text(screen, R.id.lbl_charging));
            assertFalse(view(screen, R.id.btn_start).isEnabled());
            assertEquals(View.VISIBLE, view(screen, R.id.lbl_unplug_hint).getVisibility());
            battery(screen, 30, 0);
            assertEquals("30%", text(screen, R.id.lbl_level));
            assertFalse(view(screen, R.id.btn_start).isEnabled());
        }
    }

    @Test
    public void withoutTheLoadTestThePageOnlyMovesOn() throws Exception {
        MainScreen screen = MainScreen.login("21013");
        battery(screen, 80, 0);
        screen.launch(null);
        try (screen) {
            assertTrue(screen.page() instanceof BatteryTestFragment);
            assertEquals("Skip", text(screen, R.id.btn_next));
            battery(screen, 60, 0);
            click(screen, R.id.btn_next);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test(timeout = 20000)
    public void aShellReadingIsReadWholeHoweverLong() {
        // BatteryInfo reads the battery's counters through ShellUtil.
        assertEquals(200000, ShellUtil.execShell("head -c 200000 /dev/zero").length());
    }

    /**
     * Runs the main looper until the load test has its result.
     */
    private static eResult waitForResult(MainScreen screen) throws InterruptedException {
        MainScreen.waitFor(() -> screen.app.getResults().get("Load").value != eResult.Unknown);
        return screen.app.getResults().get("Load").value;
    }

    @Test
    public void aFullLoadRunPassesWhenTheLevelFellLessThanAllowed() throws Exception {
        try (MainScreen screen = open(80)) {
            // A device with GLES 2 gets the GL load too.
            ConfigurationInfo gles2 = new ConfigurationInfo();
            gles2.reqGlEsVersion = 0x20000;
            shadowOf((ActivityManager) screen.app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
            click(screen, R.id.btn_start);
            ViewGroup root = (ViewGroup) screen.page().getView();
            assertTrue(root.getChildAt(0) instanceof LoadSurfaceView);
            assertEquals(View.GONE, view(screen, R.id.spinner).getVisibility());
            assertEquals(View.VISIBLE, view(screen, R.id.layout_progress).getVisibility());
            assertEquals(View.GONE, view(screen, R.id.layout_info).getVisibility());
            battery(screen, 75, 0);
            assertEquals(eResult.Failed, waitForResult(screen));
            assertFalse(root.getChildAt(0) instanceof LoadSurfaceView);
            assertEquals("Discharge: 5%", text(screen, R.id.lbl_result));
            assertEquals("Retry", text(screen, R.id.btn_start));

            click(screen, R.id.btn_start);
            battery(screen, 71, 0);
            assertEquals(eResult.Passed, waitForResult(screen));
            assertEquals("4%", screen.app.getResults().get("Load").getExtra("RealDisChargeLevel").visual);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test
    public void pluggingInOrNextCutsTheRunShortAndItFails() throws Exception {
        try (MainScreen screen = open(80)) {
            click(screen, R.id.btn_start);
            battery(screen, 80, BatteryManager.BATTERY_PLUGGED_USB);
            assertEquals("The battery test stopped: the charger was connected", ShadowToast.getTextOfLatestToast());
            assertEquals(eResult.Failed, waitForResult(screen));
            assertEquals("Skipped", text(screen, R.id.lbl_result));

            battery(screen, 80, 0);
            click(screen, R.id.btn_start);
            click(screen, R.id.btn_next);
            assertEquals(eResult.Failed, waitForResult(screen));
            assertTrue(screen.page() instanceof BatteryTestFragment);
            click(screen, R.id.btn_next);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }
}
