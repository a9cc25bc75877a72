/*
 * Turns byte counts into short size labels. formatCoarseSize gives whole decimal GB or MB after
 * ShellUtil rounding, and formatSize steps through binary units and rounds up.
 */
package app.sysinfo;

import app.device.ShellUtil;

public class SizeFormatter {

    // Uses decimal units after rounding the size up
    public static String formatCoarseSize(long sizeBytes) {

        sizeBytes = ShellUtil.roundUpToUnit(sizeBytes);

        long size;

        // For example, 64,000,000,000 bytes gives "64Gb". Below 1,000,000,000 the size is
        // truncated to whole megabytes.
        if (sizeBytes >= 1000L * 1000L * 1000L) {

            size = sizeBytes / (1000L * 1000L * 1000L);
            return size + "Gb";
        }

        size = sizeBytes / (1000L * 1000L);

        return size + "Mb";
    }

    public static String formatSize(long size) {

        double sizeBytes = size;

        for (String unit : new String [] {"b", "Kb", "Mb", "Gb"}) {

            // For example, 1536 bytes is divided once to 1.5, then rounded up to 2, giving "2Kb".
            // Sizes of 1024 to the fourth power or more leave the loop and are labelled "Tb".
            if (sizeBytes >= 1024) {

                sizeBytes /= 1024;
            }
            else {
                return (int) Math.ceil(sizeBytes) + unit;
            }
        }

        return (int) Math.ceil(sizeBytes) + "Tb";
    }
}
