/*
 * Finds total storage in bytes. It prefers the data partition's total space, then the sda block
 * device size, then the mmcblk0 entry in /proc/partitions. Each reader returns null on any read or
 * parse failure.
 */
package app.device;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

public class StorageInfo {

    public static Long getTotalStorage() {
        Long dataSize = getDataPartitionSize();
        if (dataSize == null) {
            dataSize = getSdaSize();
        }
        // The eMMC size, which may itself be null, is returned only when both the data size and
        // the sda size are null.
        if (dataSize == null) {
            return getEmmcSize();
        }
        return dataSize;
    }

    public static Long getEmmcSize() {
        try (FileInputStream in = new FileInputStream("/proc/partitions")) {
            String output = ShellUtil.readStream(in);
            in.close();
            if (output == null) {
                return null;
            }
            String[] lines = output.split("\n");
            int length = lines.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String line = lines[i];
                if (!line.contains("mmcblk0")) {
                    i++;
                } else {
                    // The third column holds the size in 1 KiB blocks
                    String[] tokens = line.trim().split("\\s+", -1);
                    // The first line containing mmcblk0 that has at least three columns wins; for
                    // example, "179 0 61071360 mmcblk0" gives 61071360 * 1024 = 62537072640 bytes.
                    if (tokens.length > 2) {
                        return Long.parseLong(tokens[2]) * 1024L;
                    }
                    i++;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static Long getSdaSize() {
        try (FileInputStream in = new FileInputStream("/sys/class/block/sda/size")) {
            String output = ShellUtil.readStream(in);
            if (output == null) {
                return null;
            }
            // Trailing newlines are removed before parsing; for example, 250069680 sectors give
            // 128035676160 bytes.
            String cleaned = output.replace("\n", "");
            if (cleaned.isEmpty()) {
                return null;
            }
            // Size is given in 512-byte sectors
            return Long.parseLong(cleaned) * 512L;
        } catch (Exception e) {
            return null;
        }
    }

    public static Long getDataPartitionSize() {
        File dataDir = Environment.getDataDirectory();
        // getTotalSpace returns the partition size in bytes, or 0 if the path does not name a
        // partition.
        return dataDir.getTotalSpace();
    }
}
