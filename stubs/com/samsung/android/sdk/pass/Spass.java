/*
 * Stand-in for the Samsung Pass SDK's entry point, which no registry serves: the members the app
 * calls, answering as a device without Samsung Pass.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    /**
     * This device has no Samsung Pass, so setting it up fails.
     */
    public void initialize(Context context) {
        // The SDK throws its checked SsdkUnsupportedException here instead.
        throw new UnsupportedOperationException("Samsung Pass is not available on this device");
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
