/*
 * Stand-in for the Samsung Pass SDK's fingerprint reader, which no registry serves: the members the
 * app calls, answering as a device without Samsung Pass.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

    public interface IdentifyListener {
        void onFinished(int status);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new IllegalStateException("Samsung Pass is not available on this device");
    }

    public void cancelIdentify() {
    }
}
