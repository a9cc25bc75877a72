/*
 * Checks that the Robolectric application is the App singleton, starts with results but an empty
 * configuration, and writes AppLog lines to its log file.
 */
package com.obdadex.nsystest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import logging.AppLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsWithItsComponentsAndLog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getResults());
        // Before any login, the configuration holds no pages.
        assertTrue(app.getConfiguration().isEmpty());

        AppLog.i("AppTest", "started");
        // AppLog writes each line to its file as level letter, tag and message, in the form I/tag:
        // message.
        assertTrue(new String(Files.readAllBytes(AppLog.getLogFile().toPath())).contains("I/AppTest: started"));
    }
}
