/*
 * Boots the app under Robolectric from a plain main method. main stores the server URL and PIN as
 * system properties, runs this class's single JUnit test, prints each failure's trace and exits
 * with 0 only when the test passed. The test stores the URL in the auth_data preferences and
 * grants the app's required permissions. It starts StartupActivity, then pumps the main looper
 * until the screen opens another activity, a toast appears or about five seconds pass, and finally
 * prints the visible text.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdadex.nsystest.ui.StartupActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.sysinfo.PermissionUtils;

/**
 * Starts the app the way its host does: the Application, then StartupActivity with the API URL
 * setting pointed at a server and, like a provisioning intent, an optional PIN; then prints what
 * the screen shows. Run through the README's command: arguments are the server's URL and a PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Retrofit and OkHttp then take their Android platform, as on a device (surefire sets it for the tests).
        System.setProperty("java.vm.name", "Dalvik");
        // JUnit builds the test by reflection, so system properties carry the arguments into it; a
        // missing argument falls back to a default, and an empty PIN means no PIN extra.
        System.setProperty("example.url", args.length > 0 ? args[0] : "http://127.0.0.1:8080/");
        System.setProperty("example.pin", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        // commit writes synchronously, so the URL is already stored before the activity is built
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_data", Context.MODE_PRIVATE).edit()
                .putString("API_URL", System.getProperty("example.url")).commit();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                PermissionUtils.getRequiredPermissions(false).toArray(new String[0]));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
        String pin = System.getProperty("example.pin");
        if (!pin.isEmpty())
            intent.putExtra("CODE_AUTH", pin);
        // setup() drives the new activity through create, start, resume and the rest of its
        // opening lifecycle on the main looper.
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        Activity activity = controller.get();
        // The login answer arrives on the main looper.
        Intent next = null;
        // At most 50 passes of 100 ms, about five seconds; getNextStartedActivity removes the
        // intent it returns, so it is kept in next for printing.
        for (int i = 0; i < 50 && next == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (next != null)
            System.out.println("Opens: " + next.getComponent().getClassName());
    }

    /**
     * Prints every visible view with non-empty text, depth first; a hidden or gone group skips its
     * whole subtree, and TextView subclasses such as Button are printed too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
