/*
 * Holds fixed permission lists for the app to check or request. There is a small immutable core
 * list and a runtime list that is extended at class load with entries that depend on the OS level.
 * A storage variant adds external-storage write access on Android 10 and lower.
 * getDeniedPermissions reduces any list to the entries not yet granted to a context, keeping their
 * order.
 */
package app.sysinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PermissionUtils {

    public static final PermissionUtils INSTANCE = new PermissionUtils();

    private PermissionUtils() {

    }

    private static final List<String> corePermissions = CollectionsKt.listOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.GET_ACCOUNTS
    );

    /**
     * Created with mutableListOf so that the static block below can append the entries that depend
     * on the OS version.
     */
    private static final List<String> runtimePermissions = CollectionsKt.mutableListOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,

                    Manifest.permission.READ_PHONE_STATE,

                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.RECORD_AUDIO,


                    Manifest.permission.GET_ACCOUNTS,

                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.VIBRATE,

                    Manifest.permission.CAMERA,
                    Manifest.permission.NFC
            );

    static {

        // Static initializers run in the order they appear in the source. These additions
        // therefore happen before storagePermissions below copies or aliases runtimePermissions.
        // Moving that field above this block would leave it without these entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            runtimePermissions.add(Manifest.permission.USE_FINGERPRINT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {

            runtimePermissions.add(Manifest.permission.BODY_SENSORS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // Given as a string literal rather than a Manifest constant.
            runtimePermissions.add("android.permission.BLUETOOTH_CONNECT");
        }

    }

    // Write access to external storage is only requested up to Android 10
    private static final List<String> storagePermissions = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ?
            CollectionsKt.plus(runtimePermissions, CollectionsKt.listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ))
            : runtimePermissions;

    public static final List<String> getCorePermissions() {
        return corePermissions;
    }

    /**
     * Callers get the shared list object itself. On Android 11 and later both branches return the
     * same runtimePermissions list, because storagePermissions refers to it there.
     */
    public static final List<String> getRequiredPermissions(boolean requiresWriteAccess) {

        return requiresWriteAccess ? storagePermissions : runtimePermissions;
    }

    public static final List<String> getDeniedPermissions(Context ctx, List<String> permissions) {

        boolean denied;

        List<String> result = new ArrayList<>();

        // An empty input gives an empty result. An entry that appears twice in the input and is
        // denied appears twice in the result.
        for (String p:permissions) {

            denied = ContextCompat.checkSelfPermission(ctx, p) != PackageManager.PERMISSION_GRANTED;

            if (denied) {

                result.add(p);
            }
        }

        return result;
    }
}
