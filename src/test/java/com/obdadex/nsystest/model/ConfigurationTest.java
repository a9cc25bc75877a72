/*
 * Parses a login response with the app's own Gson, loads its TestsSettings into a Configuration,
 * and checks page, group and test lookups, including the null and false answers for names that are
 * absent.
 */
package com.obdadex.nsystest.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdadex.nsystest.net.model.LoginResponse;

import org.junit.Test;

import app.api.ApiClient;

public class ConfigurationTest {

    @Test
    public void answersItsLookupsFromTestsSettings() {
        LoginResponse response = ApiClient.getGson().fromJson("{\"Mode\":\"NORMALMODE\",\"TestsSettings\":["
                + "{\"Name\":\"Grading\",\"Groups\":[{\"Name\":\"Grade\",\"Tests\":[{\"Name\":\"Grade\",\"options\":{\"CustomValues\":[\"A\",\"B\"]}}]}]},"
                + "{\"Name\":\"Sensors\",\"Groups\":[{\"Name\":\"Wireless\",\"Tests\":[{\"Name\":\"WiFi\"}]}]}]}", LoginResponse.class);
        Configuration configuration = new Configuration();
        assertTrue(configuration.isEmpty());
        // A new Configuration is empty until init loads the settings.
        configuration.init(response.TestsSettings);

        // The page order follows the order of the pages in the TestsSettings array.
        assertArrayEquals(new String[]{"Grading", "Sensors"}, configuration.getPageOrder());
        // A test's options are JSON, so CustomValues reads back as a JSON array.
        assertEquals("B", configuration.getTest("Grading", "Grade", "Grade").options.optJSONArray("CustomValues").optString(1));
        assertTrue(configuration.getPage("Sensors").getGroup("Wireless").hasTest("WiFi"));
        // A test given without options keeps null options.
        assertNull(configuration.getTest("Sensors", "Wireless", "WiFi").options);
        assertFalse(configuration.hasTest("Sensors", "Wireless", "Bluetooth"));
        assertFalse(configuration.hasPage("Audio"));
        // Asking for the tests of a page that is absent returns null rather than an empty list.
        assertNull(configuration.getTests("Audio", "Vibro"));
    }
}
