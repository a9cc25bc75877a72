/*
 * Collects device identifiers: a display model name, IMEIs, a serial number and a per-install
 * UUID. The serial lookup falls through system properties, then the platform serial API, then
 * Build.SERIAL. IMEIs are merged from TelephonyManager and ImeiReader without duplicates. A
 * missing permission or a SecurityException leads to a null or empty result instead of an
 * exception.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.sysinfo.SystemPropertyReader;
import logging.AppLog;
import telephony.ImeiReader;

public class DeviceIds {

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Keeps the maker from appearing twice: manufacturer "Maker" with model "Maker X1" returns
        // "Maker X1", and with model "X1" it also returns "Maker X1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getImei(Context context) {
        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }

        // Returns null when READ_PHONE_STATE is not granted, or when getDeviceId throws
        // SecurityException even though it is granted.
        try {
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                return telephony.getDeviceId();
            }
        } catch (SecurityException e) {
            AppLog.d("DeviceCheck", "getIMEI failed: " + e.getMessage());
        }
        return null;
    }

    public static List<String> getImeis(Context context) {
        // The LinkedHashSet drops values repeated by later sources and keeps first-seen order, so
        // an IMEI returned by both getImei and getImeiPrimary appears once, first.
        Set<String> imeis = new LinkedHashSet<>();

        String imei = getImei(context);
        if (imei != null) {
            imeis.add(imei);
        }

        try {
            ImeiReader reader = ImeiReader.from(context);
            String imei1 = reader.getImeiPrimary();
            if (imei1 != null) {
                imeis.add(imei1);
            }
            String imei2 = reader.getImeiSecondary();
            if (imei2 != null) {
                imeis.add(imei2);
            }
        } catch (Exception e) {
            // If ImeiReader fails, whatever was already gathered, including the getImei value, is
            // still returned.
            AppLog.e("DeviceCheck", "getIMEIs failed", e);
        }

        return new ArrayList<>(imeis);
    }

    public static String getSerialNumber(Context context) {
        String[] properties = new String[]{
                "sys.serialnumber",
                "ril.serialnumber",
                "ro.serialno"
        };
        // The properties are tried in this order and the first non-empty value wins; empty and
        // null values both fall through.
        for (String property : properties) {
            String value = SystemPropertyReader.get(property, null);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return getSysSerial(context);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSysSerial(Context context) {
        String serial = SystemPropertyReader.get("ro.serialno", null);
        if (!TextUtils.isEmpty(serial)) {
            return serial;
        }
        try {
            // Below API 26, or when the permission is missing, control falls through to
            // Build.SERIAL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                    return Build.getSerial();
                }
                AppLog.d("DeviceCheck", "READ_PHONE_STATE permission missing in getSerial");
            }
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                AppLog.e("DeviceCheck", "Build.getSerial failed", e);
            }
        }
        String serialNumber = Build.SERIAL;
        // Build.SERIAL reports "unknown" when it is unavailable, and in that case an empty string,
        // not null, is returned.
        if (!"unknown".equals(serialNumber)) {
            return serialNumber;
        }
        AppLog.d("DeviceCheck", "Failed to retrieve device serial number in getSysSerial");
        return "";
    }

    /**
     * Synchronized so concurrent first calls in this process cannot create two ids. The id lasts
     * until app data is cleared.
     */
    public static synchronized String getUuid(Context context) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next call reads the same id.
        SharedPreferences prefs = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        String stored = prefs.getString("uuid", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", stored).apply();
        }
        return stored;
    }
}
