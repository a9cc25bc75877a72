/*
 * Estimates battery health as a percentage of design capacity. getBatteryCapacity reads the design
 * value from the platform's internal power profile by reflection. getBatteryHealth combines that
 * value with fuel-gauge sysfs readings, which are read through ShellUtil.execShell and parsed with
 * parseDoubleOr. The public methods return null when a source cannot be read.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.reflect.Method;

import app.sysinfo.SystemPropertyReader;
import logging.AppLog;

public class BatteryInfo {

    @SuppressLint("PrivateApi")
    public static Double getBatteryCapacity(Context context) {
        try {
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            // Any failure in the reflection chain, such as a class or method missing on a given
            // release, reaches the catch and yields null.
            Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            Method getAveragePower = powerProfileClass.getMethod("getAveragePower", String.class);
            return ((Double) getAveragePower.invoke(powerProfile, "battery.capacity")).doubleValue();
        } catch (Exception e) {
            AppLog.e("Battery", "capacity call failed", e);
            return null;
        }
    }

    public static Long getBatteryCycles() {
        String output = ShellUtil.execShell("cat /sys/class/power_supply/battery/battery_cycle");
        if (output != null) {
            try {
                return Long.parseLong(output.replace("\n", ""));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** Remaining battery capacity in percent of the design capacity, estimated from the fuel gauge. */
    public static Double getBatteryHealth(Context context) {
        Double capacity = getBatteryCapacity(context);
        if (capacity == null) {
            return null;
        }

        ShellUtil.execShell("cat /sys/class/power_supply/battery/fg_cycle");
        String fullCapText = ShellUtil.execShell("cat /sys/class/power_supply/battery/fg_fullcapnom");
        String asocText = ShellUtil.execShell("cat /sys/class/power_supply/battery/fg_asoc");

        // -1.0 marks a file that is unreadable or not numeric, so the branches below can test for
        // values at or below zero.
        double fullCap = ShellUtil.parseDoubleOr(fullCapText, -1.0);
        double asoc = ShellUtil.parseDoubleOr(asocText, -1.0);
        double actualCapacity;

        if (fullCap <= 0.0 || asoc <= 0.0) {
            if (fullCap <= 0.0 && asoc > 0.0) {
                // Only the state-of-charge percentage is known, so it is scaled by design
                // capacity: asoc 85 with capacity 3000 gives 2550, which is 85%.
                actualCapacity = (asoc * capacity) / 100.0;
            } else {
                if (fullCap <= 0.0 || asoc > 0.0) {
                    // Reached only when both readings are at or below zero. actualCapacity then
                    // stays non-positive, and the method returns null.
                    actualCapacity = fullCap;
                } else {
                    // Reached only when fullCap is positive and asoc is at or below zero.
                    String device = SystemPropertyReader.get("ro.product.device", "");
                    String model = SystemPropertyReader.get("ro.product.model", "");
                    if (isExcludedDevice(device, model)) {
                        actualCapacity = fullCap * 1.0;
                    } else {
                        // Some gauges report half of the real value
                        double doubled = fullCap * 2.0;
                        // The doubled value is kept only while it stays under 102% of design. With
                        // capacity 3000, fullCap 1400 gives 2800, about 93.3% health; fullCap 1600
                        // would give 3200, so 1600 is kept.
                        actualCapacity = doubled < capacity * 1.02 ? doubled : fullCap;
                    }
                }
            }
        } else {
            // Full capacity looks halved compared to the reported state of charge
            if ((fullCap / capacity) < 0.6 && (asoc / 100.0) >= 0.6
                    && ((capacity * asoc) / (100.0 * fullCap)) > 1.6) {
                // Example: capacity 4000, fullCap 2000 and asoc 90 give ratios 0.5, 0.9 and 1.8,
                // so fullCap becomes 4000 and health is 100%.
                fullCap *= 2.0;
            }
            actualCapacity = fullCap;
        }

        if (actualCapacity > capacity) {
            actualCapacity = capacity;
        }
        if (actualCapacity > 0.0) {
            return (100.0 * actualCapacity) / capacity;
        }
        return null;
    }

    private static boolean isExcludedDevice(String device, String model) {
        // Returns false only when device starts with "hero" and model contains "G93", because any
        // other input makes one of the first two terms true. The doubling in getBatteryHealth is
        // therefore tried only in that case.
        return !device.startsWith("hero") || !model.contains("G93")
                || device.startsWith("poseidon")
                || (device.equals("SC-02H") && model.equals("SC-02H"))
                || (device.equals("SCV33") && model.equals("SCV33"));
    }
}
