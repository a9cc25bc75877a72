package com.obdadex.nsystest.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sysinfo.MiscUtils;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static final String DATE = "2024-03-01T10:20:30";

    private static String message(String hash) {
        return "{\"Action\":\"Start\",\"ConnectionID\":\"c-7\",\"Data\":{\"pages\":2},\"DateTime\":\"" + DATE
                + "\",\"Hash\":\"" + hash + "\"}";
    }

    @Test
    public void messageSignedWithTheCodeIsValidAndSurvivesARoundTrip() {
        Message message = Message.parse(message(MiscUtils.md5("[" + DATE + "]:12345").toUpperCase()));

        assertTrue(message.isValid("12345"));
        Message copy = Message.parse(message.toString());
        assertEquals("Start", copy.Action);
        assertEquals(2, copy.Data.optInt("pages"));
        assertTrue(copy.isValid("12345"));
    }

    @Test
    public void wrongHashMissingHashOrBadJsonAreRejected() {
        assertFalse(Message.parse(message(MiscUtils.md5("[" + DATE + "]:54321"))).isValid("12345"));
        assertFalse(Message.parse("{\"Action\":\"Start\"}").isValid("12345"));
        assertNull(Message.parse("[not a message"));
    }
}
