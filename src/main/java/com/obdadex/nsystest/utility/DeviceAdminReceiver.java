/*
 * Handles device admin enablement during provisioning: when a build constant allows it and the
 * release is Lollipop or later, it turns on developer settings and ADB through the device policy
 * manager, grants runtime permissions on Marshmallow or later, then applies provisioning extras.
 * Those extras supply a server URL, user id and auth code, which are saved and passed to the
 * startup screen. Each policy helper catches its own exceptions and reports them by log and toast,
 * so a failure there does not stop the later steps.
 */
package com.obdadex.nsystest.utility;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.widget.Toast;

import com.obdadex.nsystest.ui.StartupActivity;

import java.util.ArrayList;
import java.util.List;

import app.sysinfo.PermissionUtils;

import logging.AppLog;

import app.constants.Constants;

import app.api.AuthPrefs;

public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    private static final String TAG = "DeviceAdminReceiver";

    @Override
    public void onDisabled(final Context context, final Intent intent) {
        // do nothing
    }

    @Override
    public void onEnabled(final Context context, final Intent intent) {
        // Build-time switch; when false, enabling does nothing further.
        if (!Constants.ADMIN_SETUP_ENABLED)
            return;

        // setGlobalSetting exists from API 21, so older releases skip all setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        enableAdb(context);

        // Permission grant states exist from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            givePermissions(context);
        }

        // Admin extras from provisioning; without a bundle the auth setup and startup launch are
        // skipped.
        PersistableBundle provisioningBundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (provisioningBundle != null) {
            handleProvisioningExtras(context, provisioningBundle);
        }
    }

    private void enableAdb(final Context context) {
        final DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName adminComponentName = getComponentName(context);

        // Separate try blocks let the ADB setting still be attempted when enabling development
        // settings fails.
        try {
            devicePolicyManager.setGlobalSetting(adminComponentName, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "1");
        }
        catch (Exception e) {
            AppLog.e(TAG, "ADB development_settings_enabled failed:", e);
            Toast.makeText(context, "ADB development_settings_enabled failed: " + e, Toast.LENGTH_LONG).show();
        }

        try {
            devicePolicyManager.setGlobalSetting(adminComponentName, Settings.Global.ADB_ENABLED, "1");
        }
        catch (Exception e) {
            AppLog.e(TAG, "ADB adb_enabled failed:", e);
            Toast.makeText(context, "ADB adb_enabled failed: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names this receiver as the admin component used in every policy call here.
     */
    public static ComponentName getComponentName(final Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    private void givePermissions(final Context context) {
        try {
            final String packageName = context.getPackageName();
            final DevicePolicyManager devicePolicyManager =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            final ComponentName adminComponentName = getComponentName(context);
            // Copied into a new list so the privileged permission can be added without changing
            // the list it came from.
            List<String> allPermissions = new ArrayList<>(PermissionUtils.getRequiredPermissions(false));
            allPermissions.add("android.permission.READ_PRIVILEGED_PHONE_STATE");

            // The catch surrounds the whole loop, so the first permission that throws stops grants
            // for the rest.
            for (final String permissionName : allPermissions) {
                devicePolicyManager.setPermissionGrantState(adminComponentName, packageName, permissionName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            }
        }
        catch (Exception e){
            AppLog.e(TAG, "givePermissions failed", e);
            Toast.makeText(context, "givePermissions failed: " + e, Toast.LENGTH_LONG).show();
        }
    }

    private void handleProvisioningExtras(Context context, PersistableBundle provisioningBundle) {
        // Missing keys yield null, which is then saved and forwarded unchanged.
        String userId = provisioningBundle.getString("UserId");
        String authCode = provisioningBundle.getString("CodeAuth");

        AuthPrefs.saveAuth(context,
                provisioningBundle.getString("NsysUrl"),
                userId,
                authCode);

        Intent startupIntent = new Intent(context, StartupActivity.class);
        startupIntent.putExtra("USER_ID", userId);
        startupIntent.putExtra("CODE_AUTH", authCode);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context;
        // CLEAR_TOP drops activities above an existing StartupActivity.
        startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startupIntent);
    }
}
