/*
 * Stores only the device ID given at construction; manufacturer and model are read from
 * android.os.Build on every call, so they always match the running device.
 */
package com.obdadex.nsystest.robo_compatible.remote_logging.data.model;

import android.os.Build;

/**
 * The device a remote log belongs to: Build's manufacturer and model, and the ANDROID_ID.
 */
public final class DeviceInfo {

    private final String deviceId;

    public DeviceInfo(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
