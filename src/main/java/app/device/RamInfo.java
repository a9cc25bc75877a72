/*
 * Reports total physical RAM as seen by ActivityManager.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;

public class RamInfo {

    public static Long getTotalRam(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // totalMem is given in bytes.
        return info.totalMem;
    }
}
