package app.sysinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;

import com.obdadex.nsystest.utility.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The helper alone: the wipe screen reaches it only after the licence server agrees, which the
 * stand-in never does.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminHelperTest {

    @Test
    public void asksForAdminAndWipesOnlyAsAnActiveAdmin() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDevicePolicyManager policy = shadowOf(app.getSystemService(DevicePolicyManager.class));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceAdminHelper helper = new DeviceAdminHelper(activity);

        assertFalse(helper.requestAdminAccess(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(101, request.requestCode);
        helper.wipeDevice(true);
        assertEquals(0, policy.getWipeCalledTimes());

        policy.setActiveAdmin(DeviceAdminReceiver.getComponentName(app));
        assertTrue(helper.requestAdminAccess(activity));
        helper.wipeDevice(true);
        assertEquals(1, policy.getWipeCalledTimes());
    }
}
