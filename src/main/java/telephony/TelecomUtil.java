/*
 * Returns the TelecomManager's call-capable phone account handles as a raw List.
 */
package telephony;

import android.telecom.TelecomManager;

import java.util.List;

public final class TelecomUtil {

    public static List getCallCapableAccounts(TelecomManager telecomManager) {
        return telecomManager.getCallCapablePhoneAccounts();
    }
}
