/*
 * Checks whether the Play Store package is recorded as this app's installer. It uses the
 * install-source API on Android 11 and later and the older installer query before that.
 */
package app.sysinfo;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PlayStoreChecker {

    public static boolean isInstalledFromPlayStore(Context context) {

        String playStoreId = "com.android.vending";

        String currentInstallId;
        PackageManager pm = context.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            InstallSourceInfo srcInfo;

            try {
                // The lookup is for this app's own package. If it still fails, sneakyThrow
                // rethrows the checked exception unchanged.
                srcInfo = pm.getInstallSourceInfo(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                throw sneakyThrow(e);
            }
            currentInstallId = srcInfo.getInstallingPackageName();

        } else {

            currentInstallId = pm.getInstallerPackageName(context.getPackageName());
        }

        // Calling equals on the constant means a null installer name gives false.
        return playStoreId.equals(currentInstallId);
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler sees no checked
        // exception. The declared return type only lets callers write throw; nothing is ever
        // returned.
        throw (T) thrown;
    }
}
