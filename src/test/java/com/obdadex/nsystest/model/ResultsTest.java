package com.obdadex.nsystest.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    @Test
    public void persistsAcrossReloadAndGivesTheJsonSent() throws Exception {
        Results results = Results.loadOrCreate();
        results.associate(Results.Sensors, Results.GroupWireless, "WiFi", "Wi-Fi");
        results.associate(Results.Sensors, Results.GroupWireless, "Bluetooth", "Bluetooth");
        results.associate(Results.Audio, Results.GroupVibro, "Vibro", "Vibration");
        results.set("WiFi", eResult.Passed);
        results.set("Vibro", new Result(eResult.Failed).putExtra("Count", "3", 0, null));
        results.setLastPage(2);
        ShadowLooper.idleMainLooper();

        Results reloaded = Results.loadOrCreate();
        assertEquals(2, reloaded.getLastPage());
        assertEquals("Wi-Fi", reloaded.getDisplayName("WiFi"));
        JSONObject json = reloaded.getResultsJSON();
        // Unknown results (Bluetooth) are left out; a result with extras sends them beside it.
        assertEquals("{\"Sensors\":{\"Wireless\":[{\"Item\":\"WiFi\",\"Value\":1}]},"
                + "\"Audio\":{\"Vibro\":[{\"Item\":\"Vibro\",\"Value\":{\"TestResult\":0,\"Count\":\"3\"}}]}}", json.toString());
        assertEquals(Boolean.TRUE, reloaded.hasFailed(Results.Audio));
        assertEquals(Boolean.FALSE, reloaded.hasFailed(Results.Sensors));

        reloaded.clear();
        ShadowLooper.idleMainLooper();
        assertFalse(Results.loadOrCreate().getResultsJSON().keys().hasNext());
    }
}
