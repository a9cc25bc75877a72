/*
 * Static helpers for distances to a PointF, clock-style duration text, counting CPU cores, MD5 hex
 * digests and sleeping. The methods share no state. distance builds on squaredDistance, so a null
 * point gives 0 from both.
 */
package app.sysinfo;

import android.graphics.PointF;
import android.os.SystemClock;

import java.io.File;
import java.io.FileFilter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MiscUtils {

    public static float distance(final PointF point, float x, float y) {

        return (float) Math.sqrt(squaredDistance(point, x,y));
    }

    // Without hours the minutes part is the total number of minutes
    public static String formatDuration(long durationMs, boolean includeHours) {

        // A negative duration gives an empty string rather than a negative clock.
        if (durationMs < 0) {

            return "";
        }

        // Worked example with 3,725,000 ms: seconds is 5, totalMinutes is 62, minutes is 2 and
        // hours is 1. That prints "62:05" without hours and "1:02:05" with them.
        long seconds = (durationMs / 1000) % 60;
        long totalMinutes = durationMs / (1000 * 60);
        long minutes = totalMinutes % 60;
        long hours   = totalMinutes / 60;

        Locale l = Locale.getDefault();

        return !includeHours ? String.format(l, "%02d:%02d", totalMinutes, seconds) : String.format(l, "%d:%02d:%02d", hours, minutes, seconds);
    }

    public static int getCpuCount() {

        // Matches only kernel entries named cpu followed by digits, such as cpu0 to cpu7.
        // Neighbours such as cpufreq or cpuidle do not match.
        class CpuFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {

                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());

            // If the directory cannot be listed, listFiles returns null. The NullPointerException
            // that follows is caught below, and the result falls back to the runtime's processor
            // count with a floor of 1.
            return files.length;
        } catch(Exception e) {

            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }
    }

    public static float squaredDistance(final PointF point, float x, float y) {

        if (point == null) {

            return 0.0f;
        }

        return (point.x-x)*(point.x-x) + (point.y-y)*(point.y-y);
    }

    public static long getElapsedRealtime() {

        return SystemClock.elapsedRealtime();
    }

    public static String md5(String s) {
        MessageDigest digest = null;

        try {

            digest = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so the digest depends on that charset
            // for non-ASCII input.
            digest.update(s.getBytes());

            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into a value from 0 to 255. A one-digit
                // result such as "a" is padded to "0a", so every byte adds two characters and the
                // full digest is 32 characters long.
                String h = Integer.toHexString(0xFF & aMessageDigest);

                while (h.length() < 2) {

                    h = "0" + h;
                }

                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

            return "";
        }
    }

    public static void sleepQuietly(long milliseconds) {

        try {

            // An interruption ends the sleep early. The exception is printed and not rethrown.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
