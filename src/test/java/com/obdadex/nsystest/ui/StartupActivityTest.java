/*
 * Starts StartupActivity as the launcher does, optionally with a CODE_AUTH PIN extra, against
 * StandInServer, whose URL every test stores in the auth_data preferences. The tests check PIN
 * entry, the permission gate, the server's refusals, the extra-input requirements, erase mode and
 * the wipe, provisioning extras, the log viewer, the debug level and the crash handler. setUp
 * grants every permission that login waits for, so only the permission test sees a request.
 * tearDown stops the server and restores the default uncaught-exception handler, which starting
 * the activity replaces with a CrashHandler. The helpers wait through MainScreen.waitFor because
 * server answers arrive from OkHttp's threads.
 */
package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.debug.DebugLogLabel;
import com.obdadex.nsystest.ui.debug.LogActivity;
import com.obdadex.nsystest.utility.DeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;

import app.api.ApiHelper;
import app.sysinfo.PermissionUtils;
import crash.CrashHandler;
import logging.AppLog;
import server.StandInServer;

/**
 * The first screen started as the launcher does, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private StandInServer server;
    private App app;
    /**
     * Saved in setUp and restored in tearDown, so a CrashHandler set by one test does not reach
     * the next.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = (App) RuntimeEnvironment.getApplication();
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        // Each test gets a fresh server on a free port, and its URL replaces whatever URL the last
        // test stored.
        setApiUrl(server.getUrl());
        // The user's part: every permission that login waits for is granted.
        shadowOf(app).grantPermissions(PermissionUtils.getRequiredPermissions(false).toArray(new String[0]));
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private void setApiUrl(String url) {
        app.getSharedPreferences("auth_data", 0).edit().putString("API_URL", url).commit();
    }

    private StartupActivity start(String pin) {
        // Clears earlier toasts, so toast() only sees what this start shows.
        ShadowToast.reset();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartupActivity.class);
        if (pin != null) {
            intent.putExtra("CODE_AUTH", pin);
        }
        // setup takes the activity through resume, so a PIN given in the extra is used right away.
        return Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
    }

    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand back the Intent it found. Each
        // getNextStartedActivity call consumes an intent, so the one found has to be kept.
        Intent[] next = new Intent[1];
        MainScreen.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The first toast since the last start or typing.
     */
    private static String toast() throws InterruptedException {
        MainScreen.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        // Resets toasts before the text changes, because entering the text itself can start a
        // login and show a toast.
        ShadowToast.reset();
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void typedPinInNormalModeOpensTheMainScreenWithTheServersSettings() throws Exception {
        StartupActivity activity = start(null);
        // Typing a five-digit PIN starts the login with no button press, and the loading view
        // appears at once.
        type(activity, R.id.ed_pin, "12345");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_loading).getVisibility());
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The start screen finishes once MainActivity is started.
        assertTrue(activity.isFinishing());
        assertNotNull(app.getSessionId());
        // The page order comes from the server's test settings for this PIN.
        assertArrayEquals(new String[]{"Sensors", "Buttons", "MultiTouch", "TouchScreen", "LCD", "LCDBrightness",
                "Audio", "Cameras", "Battery", "Grading", "QuestionsCollection"}, app.getConfiguration().getPageOrder());
        // HelpWindow false is stored over the default true.
        assertFalse(app.isRunning());
    }

    @Test
    public void shorterPinDoesNothing() {
        // Four digits start no login: no loading view, no toast, and the field keeps its text.
        StartupActivity activity = start("1234");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.view_loading).getVisibility());
        assertEquals("1234", text(activity, R.id.ed_pin));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void missingPermissionIsAskedForAndLoginGoesOnOnceItIsGranted() throws Exception {
        // CAMERA is taken back from the set granted in setUp, so login has to wait for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        StartupActivity activity = start("12345");
        assertEquals(View.GONE, activity.findViewById(R.id.view_loading).getVisibility());
        // The request uses request code 3 and asks for CAMERA alone.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Only the permission request started: no login before the grant.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The activity is handed the grant callback directly, as the system would deliver it after
        // the user's answer.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void answersOtherThanALoginShowAMessageAndClearThePin() throws Exception {
        StartupActivity activity = start(null);
        type(activity, R.id.ed_pin, "99999");
        // Refused PINs show the server's message and clear the field for the next try.
        assertEquals("Wrong passcode", toast());
        assertEquals("", text(activity, R.id.ed_pin));
        type(activity, R.id.ed_pin, "30001");
        assertEquals("This PIN is blocked", toast());
        assertEquals("", text(activity, R.id.ed_pin));
        // After a refusal the loading view is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.view_loading).getVisibility());

        // A base URL with an unknown path makes every call fail, which is shown as the server
        // being unavailable.
        setApiUrl(server.getUrl() + "missing/");
        start("12345");
        assertEquals("The server is not available, please try later", toast());

        int port;
        // Binds a free port and then closes the socket, so nothing is listening there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setApiUrl("http://127.0.0.1:" + port + "/");
        activity = start("12345");
        // The connection-failure toast names the port, and the PIN field is cleared as for the
        // other failures.
        assertTrue(toast().contains(String.valueOf(port)));
        assertEquals("", text(activity, R.id.ed_pin));
    }

    @Test
    public void stagingPinKeepsTheStoredApiUrlAndSwitchesTheDefaultEndpoint() throws Exception {
        // The staging PIN still uses the stored API_URL; the server answers with its normal
        // refusal.
        start("93213");
        // The stand-in answered: it doesn't know the PIN.
        assertEquals("Wrong passcode", toast());
        // Without a stored API_URL a new service takes the staging endpoint; nothing is called.
        app.getSharedPreferences("auth_data", 0).edit().remove("API_URL").commit();
        // Building a service is enough to log the endpoint it picked; no call is made.
        ApiHelper.createService(app);
        String log = new String(Files.readAllBytes(AppLog.getLogFile().toPath()));
        assertTrue(log.contains("Using endpoint https://api.test.example/"));
    }

    @Test
    public void requirementsAskForTheImeiOrSerialAndPostItWithTheDeviceInfo() throws Exception {
        // Each case lists the PIN, the prompt it shows, a value that keeps Send disabled, and a
        // value that enables it.
        String[][] cases = {
                {"11111", "Enter the IMEI of the device", "R58M12ABCDE", "490154-203237 518"},
                {"22222", "Enter the serial number of the device", "490154203237518", "R58M12ABCDE"}};
        for (String[] c : cases) {
            StartupActivity activity = start(c[0]);
            View container = activity.findViewById(R.id.cnt_additional_input);
            // The prompt appears only after the server's answer, so the test waits for the
            // container.
            MainScreen.waitFor(() -> container.getVisibility() == View.VISIBLE);
            assertEquals(c[1], text(activity, R.id.lbl_message));
            EditText input = activity.findViewById(R.id.ed_input);
            // The IMEI prompt takes numbers only; the serial prompt takes any text.
            assertEquals(c[0].equals("11111") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT, input.getInputType());
            View send = activity.findViewById(R.id.btn_send);
            assertFalse(send.isEnabled());
            input.setText(c[2]);
            // A value in the wrong form for the prompt keeps Send disabled.
            assertFalse(send.isEnabled());
            input.setText(c[3]);
            assertTrue(send.isEnabled());
            // Send posts the value together with the device info and logs in again.
            send.performClick();
            // The server accepts the PIN only with the value in the device info.
            assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void eraseModeOpensTheWipeWhichTheLicenceServerRefuses() throws Exception {
        // The erase-mode PIN goes to the wipe screen instead of MainActivity.
        StartupActivity activity = start("54321");
        Intent wipe = nextStarted(activity);
        assertEquals(SimpleWipeActivity.class.getName(), wipe.getComponent().getClassName());

        ShadowToast.reset();
        // Creating the wipe screen asks the licence server, which refuses in this test.
        SimpleWipeActivity wipeActivity = Robolectric.buildActivity(SimpleWipeActivity.class, wipe).setup().get();
        assertEquals("No licence is available to wipe this device", toast());
        assertTrue(wipeActivity.isFinishing());
        assertNull(shadowOf(wipeActivity).getNextStartedActivity());
        // After the refusal the screen finishes, starts nothing, and never calls the device wipe.
        assertEquals(0, shadowOf(app.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());

        // A refusal without a message shows the code.
        setApiUrl(server.getUrl() + "missing/");
        ShadowToast.reset();
        Robolectric.buildActivity(SimpleWipeActivity.class, wipe).setup();
        assertEquals("Error code:404", toast());
    }

    @Test
    public void eraseModeWithAGoogleAccountShowsTheAccountsDialog() throws Exception {
        // A Google account on the device is enough to change erase mode's outcome.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        StartupActivity activity = start("54321");
        MainScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.msg_accounts_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The accounts dialog replaces the wipe; no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void provisioningStoresTheAdminExtrasAndTheAppLogsInWithThem() throws Exception {
        // Clears auth_data, so the provisioning extras are the only source of the PIN and URL.
        app.getSharedPreferences("auth_data", 0).edit().clear().commit();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("UserId", "user1");
        extras.putString("CodeAuth", "12345");
        // The URL is passed without its trailing slash, and the stored API_URL below has it again.
        extras.putString("NsysUrl", server.getUrl().replaceAll("/$", ""));
        new DeviceAdminReceiver().onEnabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        // Enabling the admin starts StartupActivity from the application with the PIN as
        // CODE_AUTH.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("12345", started.getStringExtra("CODE_AUTH"));
        assertEquals(server.getUrl(), app.getSharedPreferences("auth_data", 0).getString("API_URL", null));
        // A plain start then logs in with the stored PIN.
        StartupActivity activity = start(null);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void logoLongPressOpensTheLogToSendAndClear() throws Exception {
        StartupActivity startup = start(null);
        startup.findViewById(R.id.img_logo).performLongClick();
        // A long press on the logo opens LogActivity directly.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), next.getComponent().getClassName());

        LogActivity activity = Robolectric.buildActivity(LogActivity.class, next).setup().get();
        // The log already holds the start screen's line for a start without a PIN.
        assertTrue(text(activity, R.id.log_text).contains("StartupActivity: Using PIN <none>"));
        activity.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Send goes through a chooser, and the real send intent is inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The log file is shared through a content URI.
        assertEquals(Uri.parse("content://com.obdadex.nsystest.provision.logs/logs/app.log"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.clear_button).performClick();
        // Clear deletes the log file and disables Send.
        assertFalse(AppLog.getLogFile().exists());
        assertFalse(activity.findViewById(R.id.send_button).isEnabled());
        // A fresh LogActivity with no intent shows the empty placeholder, and Clear is disabled
        // because there is nothing to clear.
        activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("---Empty---", text(activity, R.id.log_text));
        assertFalse(activity.findViewById(R.id.clear_button).isEnabled());
    }

    @Test
    public void debugLabelSetsAndStoresTheLogLevel() {
        StartupActivity activity = start(null);
        ViewGroup column = (ViewGroup) activity.findViewById(R.id.img_logo).getParent();
        // The debug label is the last child of the column that holds the logo.
        DebugLogLabel label = (DebugLogLabel) column.getChildAt(column.getChildCount() - 1);
        label.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item at position 4 is the ERROR level, as the two checks below show.
        shadowOf(dialog).clickOnItem(4);
        assertTrue(label.getText().toString().startsWith("Debug level: ERROR"));
        // The chosen level is stored in log_settings as the android.util.Log constant.
        assertEquals(Log.ERROR, app.getSharedPreferences("log_settings", 0).getInt("level", 0));
    }

    @Test
    public void crashIsLoggedOnceAndItsLogOfferedAtTheNextStart() throws Exception {
        // A do-nothing default handler is in place before the starts, so the handler found
        // afterwards was installed by the activity.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        start(null);
        // A second start must not wrap the handler again; the single log entry checked below
        // depends on that.
        start(null);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        String log = new String(Files.readAllBytes(AppLog.getLogFile().toPath()));
        // The first and last index of the message are equal only if it was logged once; the next
        // assertion rules out it being absent.
        assertEquals(log.indexOf("IllegalStateException: boom"), log.lastIndexOf("IllegalStateException: boom"));
        assertTrue(log.contains("IllegalStateException: boom"));

        // The start after a crash offers to send the crash log in a dialog.
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_send_crash_log), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.btn_send_log), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
