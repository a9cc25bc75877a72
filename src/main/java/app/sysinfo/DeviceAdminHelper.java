/*
 * Wraps the platform device policy service for one admin component. requestAdminAccess opens the
 * system prompt that activates the admin, and wipeDevice performs a factory reset once the admin
 * is active. Both methods check isAdminActive first, so wipeDevice does nothing until the user has
 * accepted the prompt.
 */
package app.sysinfo;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.utility.DeviceAdminReceiver;

public class DeviceAdminHelper {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    public DeviceAdminHelper(Context ctx) {
        // The application context is kept instead of the caller's context, so holding this helper
        // does not hold on to an activity.
        ctx = ctx.getApplicationContext();
        devicePolicyManager = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(ctx.getApplicationContext(), DeviceAdminReceiver.class);
    }

    public void wipeDevice(boolean internal) {

        // When internal is true the external-storage flag is set and the wipe also clears external
        // storage. When it is false the wipe starts with no extra flags.
        int flag = internal ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0;

        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            return;
        }

        // WIPE_EUICC is only available from API 28. On those devices the embedded SIM profiles are
        // erased as well.
        if (Build.VERSION.SDK_INT >= 28) {

            flag |= DevicePolicyManager.WIPE_EUICC;
        }

        devicePolicyManager.wipeData(flag);
    }

    public boolean requestAdminAccess(Activity activity) {

        // Returns true at once when the admin is already active, so a caller only has to wait for
        // a result when this returns false.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            return true;
        }

        Intent intent;

        intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.add_admin_extra_app_text));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The user's answer arrives later in the activity's onActivityResult with request code
        // 101. This method returns false without waiting for it.
        activity.startActivityForResult(intent, 101);

        return false;
    }
}
