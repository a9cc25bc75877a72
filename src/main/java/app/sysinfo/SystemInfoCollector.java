/*
 * Builds one JSON report of device and battery facts. collectSystemInfo fills a "device" object
 * and then a "battery" object, and returns null when a JSONException escapes either step. Each
 * helper writes into the parent JSONObject it receives and mostly omits a key when its source
 * gives null or empty, so consumers must treat most keys as optional. In collectDevice the order
 * of steps matters: alias lookups skip fields that are already filled, and the IMEI fallback
 * depends on whether collectImei added per-slot values.
 */
package app.sysinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLog;
import app.device.AccountUtil;
import app.device.BatteryInfo;
import app.device.DeviceIds;
import app.device.OperatorResolver;
import app.device.RamInfo;
import app.device.SimCarriers;
import app.device.SimStates;
import app.device.StorageInfo;
import telephony.ImeiReader;

public class SystemInfoCollector {

    // System property keys mapped to the JSON field they fill; the first non-empty value wins
    private static final Map<String, String> propertyAliases = new LinkedHashMap<String, String>() {{

        // LinkedHashMap keeps insertion order, which sets priority among the serial keys:
        // sys.serialnumber is tried first, then ril.serialnumber, then ro.serialno.
        put("sys.serialnumber", "serial");
        put("ril.serialnumber", "serial");
        put("ro.serialno", "serial");
        put("ro.product.manufacturer", "manufacturer");
        put("ro.product.model", "model");
        put("ro.build.version.release", "osVersion");
        put("ro.build.version.sdk", "osInfoExt");
        put("ro.product.cpu.abi", "cpu");
        put("ro.build.display.id", "firmware");
        put("ro.product.locale.region", "regionInfo");
    }};

    public static JSONObject collectSystemInfo(Context context) {

        JSONObject systemInfo = new JSONObject();

        try {

            // The device step runs first. If it throws, the battery step is skipped and the whole
            // result is null.
            collectDevice(context, systemInfo);

            collectBattery(context, systemInfo);

            return systemInfo;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean collectBattery(Context context, JSONObject systemInfo) throws JSONException {

        JSONObject battery = new JSONObject();

        Long cycles = null;
        Double batteryHealth = null;

        if ((cycles = BatteryInfo.getBatteryCycles()) != null) {

            battery.put("cycles", cycles);
        }

        batteryHealth = BatteryInfo.getBatteryHealth(context);

        if (batteryHealth != null) {

            battery.put("life", batteryHealth);
        }

        Double capacity = BatteryInfo.getBatteryCapacity(context);

        if (capacity != null) {

            battery.put("capacity_design", capacity);
        }

        // Scales the design capacity by the health percentage. For example, a life of 90 and a
        // capacity_design of 4000 give 3600.0.
        if ((batteryHealth != null) && (capacity != null)) {

            battery.put("capacity_current", batteryHealth * capacity / 100.0);
        }


        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing, so nothing has to be unregistered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {
            // A -1 marks a missing extra. level and scale are stored as raw values, so a
            // percentage must be computed as level divided by scale.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temperatureTenthsOfDegree = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            int chargingStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            battery.put("level", level);
            battery.put("scale", scale);
            // The extra is in tenths of a degree, so 312 becomes about 31.2. A missing value of -1
            // becomes -0.1.
            battery.put("temperature", temperatureTenthsOfDegree * 0.1f);
            battery.put("voltage", voltage);
            battery.put("health", health);
            battery.put("status", chargingStatus);
        }

        systemInfo.put("battery", battery);

        return true;
    }

    private static void collectCarrier(Context context, JSONObject parentJson) {

        try {
            // A single operator name is preferred. When present it is stored as a one-element
            // array and the SIM list lookup is skipped.
            String op = OperatorResolver.resolveOperatorName(context);

            if (!TextUtils.isEmpty(op)) {

                parentJson.put("carrier", new JSONArray() {{
                    put(op);
                }});

                return;
            }
        }
        catch (Exception e) {
            AppLog.e("SysInfoCollector", "collectCarrier failed", e);
            e.printStackTrace();
        }

        // This fallback runs when the name was empty or the first lookup threw. An empty list
        // leaves "carrier" absent. Errors in both branches are logged and swallowed, so carrier
        // trouble never aborts device collection.
        try {
            final List<String> operators = SimCarriers.getCarrierNames(context);

            if (!operators.isEmpty()) {

                parentJson.put("carrier", new JSONArray(operators));
            }
        }
        catch (Exception e) {
            AppLog.e("SysInfoCollector", "collectCarrier failed", e);
            e.printStackTrace();
        }
    }

    private static boolean collectDevice(Context context, JSONObject systemInfo) throws JSONException {

        JSONObject device = new JSONObject();

        String serial = DeviceIds.getSysSerial(context);

        // deviceId comes from DeviceIds and falls back to "unknown". It is filled separately from
        // "serial", which comes from system properties.
        device.put("deviceId", TextUtils.isEmpty(serial) ? "unknown" : serial );

        for (Map.Entry<String, String> alias : propertyAliases.entrySet()) {
            // Skips aliases whose JSON field is already filled, so for the serial keys only the
            // first non-empty property is kept.
            if (device.has(alias.getValue())) {
                continue;
            }

            // With a null default, a missing property or a reflection failure gives null, which
            // the empty check below filters out.
            String value = SystemPropertyReader.get(alias.getKey(), null);

            if (!TextUtils.isEmpty(value)) {
                device.put(alias.getValue(), value);
            }
        }

        if (!device.has("serial")) {
            device.put("serial", "unknown");
        }

        device.put("uuid", DeviceIds.getUuid(context));

        String imeiString = DeviceIds.getImei(context);

        // Runs before the check below, and writes IMEI1 and IMEI2 directly into device. Its result
        // decides the wording used when the combined IMEI is empty.
        boolean imeiAdded = collectImei(context, device);

        if (TextUtils.isEmpty(imeiString)) {

            // An empty combined IMEI becomes "unknown" when a slot IMEI was found or the device
            // reports telephony. Otherwise it becomes "nosimslots".
            if (imeiAdded || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                device.put("IMEI", "unknown");
            }
            else {

                device.put("IMEI", "nosimslots");
            }
        }
        else {

            device.put("IMEI", imeiString);
        }

        PackageManager pm = context.getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            List<Boolean> states = SimStates.getSimStates(context);

            for (int i = 0; i < states.size(); i++) {

                // Adds one key per list entry, numbered from 1: SIM1, SIM2 and so on.
                device.put("SIM" + (i+1), states.get(i));
            }
        }

        device.put("FRP", AccountUtil.hasGoogleAccount(context) ? "ON" : "OFF");

        // These may leave keys absent. Carrier errors are swallowed, but a JSONException from ROM
        // or RAM propagates and makes collectSystemInfo return null.
        collectRom(context, device);
        collectRam(context, device);
        collectCarrier(context, device);

        systemInfo.put("device", device);

        return true;
    }

    private static boolean collectRom(Context ctx, JSONObject parentJson) throws JSONException {

        Long rom = StorageInfo.getTotalStorage();

        if (rom != null) {

            parentJson.put("ROM", rom);
        }

        // The return value tells whether ROM was added. collectDevice ignores it.
        return rom != null;
    }

    private static boolean collectImei(Context ctx, JSONObject parentJson) {

        boolean imeiAdded = false;

        try {

            ImeiReader reader = ImeiReader.from(ctx);

            String imei = reader.getImeiPrimary();

            if (!TextUtils.isEmpty(imei)) {

                parentJson.put("IMEI1", imei);

                imeiAdded = true;
            }

            imei = reader.getImeiSecondary();

            if (!TextUtils.isEmpty(imei)) {

                parentJson.put("IMEI2", imei);

                imeiAdded = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            // Any exception returns false, even if IMEI1 was already written. collectDevice then
            // judges the empty combined IMEI by the telephony feature alone.
            return false;
        }

        return imeiAdded;
    }

    private static boolean collectRam(Context context, JSONObject parentJson) throws JSONException {

        Long ram = RamInfo.getTotalRam(context);

        if (ram != null) {

            parentJson.put("RAM", ram);
        }

        return ram != null;
    }
}
