/*
 * Looks up the PhoneAccount for a handle through the given TelecomManager, as a thin static
 * wrapper.
 */
package telephony;

import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public final class PhoneAccounts {

    public static PhoneAccount getPhoneAccount(TelecomManager telecomManager, PhoneAccountHandle account) {
        return telecomManager.getPhoneAccount(account);
    }
}
