/*
 * Logs in with a PIN through the API client, stores the session id, help flag and test settings on
 * App, and then builds MainActivity on demand. Tests either call open, or call login, change App
 * state, and then call launch so the activity is created with that state. launch can run again
 * after close, and each run replaces controller and activity. close destroys the latest activity
 * and stops the server, so one login serves every launch made in between.
 */
package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.net.model.LoginMessage;
import com.obdadex.nsystest.net.model.LoginResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.api.ApiHelper;
import app.sysinfo.SystemInfoCollector;
import app.ui.tests.BaseTestFragment2;
import server.StandInServer;

/**
 * Test helper: starts the stand-in server, logs in with a PIN through the API as StartupActivity
 * does, and opens MainActivity. close() ends both.
 */
public final class MainScreen implements AutoCloseable {
    public final StandInServer server;
    public final App app;
    public final String connectionId;
    /**
     * Both are null until launch and are replaced by each launch, so close only reaches the latest
     * activity.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    private MainScreen(StandInServer server, App app, String connectionId) {
        this.server = server;
        this.app = app;
        this.connectionId = connectionId;
    }

    /**
     * Logs in with the PIN and opens the main screen; startPage, when not null, is the START_PAGE
     * extra.
     */
    public static MainScreen open(String pin, Integer startPage) throws Exception {
        // open is login followed at once by launch, leaving no chance to change state in between.
        MainScreen screen = login(pin);
        screen.launch(startPage);
        return screen;
    }

    public static MainScreen login(String pin) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port; getUrl reports the URL built on it.
        StandInServer server = StandInServer.start(0, StandInServer.DATA_FILE);
        // commit writes synchronously, so the API client built on the next line already sees this
        // server's URL.
        app.getSharedPreferences("auth_data", 0).edit().putString("API_URL", server.getUrl()).commit();
        // execute() runs the login call synchronously on the test thread. If the server answers
        // with an error, body() is null and the next line throws, so only PINs the server accepts
        // work here.
        LoginResponse response = ApiHelper.createService(app)
                .login(new LoginMessage(pin, SystemInfoCollector.collectSystemInfo(app), "com.obdadex.nsystest.provision"))
                .execute().body();
        app.setSessionId(response.ConnectionID);
        // Boolean.TRUE.equals treats a missing HelpWindow as false, the same as an explicit false.
        app.setRunning(Boolean.TRUE.equals(response.HelpWindow));
        // The page order and the per-page tests come from this configuration.
        app.getConfiguration().init(response.TestsSettings);
        return new MainScreen(server, app, response.ConnectionID);
    }

    public void launch(Integer startPage) {
        Intent intent = new Intent(app, MainActivity.class);
        if (startPage != null) {
            intent.putExtra("START_PAGE", startPage);
        }
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work the activity posted while it started.
        ShadowLooper.idleMainLooper();
    }

    public int pageIndex() {
        return activity.getCurrentPageIndex();
    }

    public BaseTestFragment2 page() {
        return activity.getCurrentFragment();
    }

    /**
     * Runs the main looper until the condition holds; the API calls back there from OkHttp's
     * threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 seconds; when it passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives the OkHttp threads time to post their callbacks, and the idle then
            // runs them on the main looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Override
    public void close() {
        // controller is null when only login ran, so there is no activity to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
