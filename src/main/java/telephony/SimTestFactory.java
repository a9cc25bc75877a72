/*
 * Adds one SimCallTest per SIM to testsList when the device shows more than one SIM. It tries
 * three sources in turn: call-capable telecom accounts on Android 6 and later with
 * READ_PHONE_STATE granted, then active subscriptions on 5.1 and later, then an ImeiReader that
 * compares two IMEIs. The first source that finds more than one entry returns true. Exceptions in
 * a source are swallowed so the next source is tried.
 */
package telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.model.Configuration;

import app.testing.ListTestItem;

import java.util.List;

public abstract class SimTestFactory {

    public static boolean addTelephonyTests(FragmentActivity activity,
                                            List<ListTestItem> testsList,
                                            Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without READ_PHONE_STATE the telecom source is skipped and the subscription source
            // is tried.
            int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
            try {
                if (PackageManager.PERMISSION_GRANTED == permission) {
                    final TelecomManager telecomManager = (TelecomManager)activity.getSystemService(Context.TELECOM_SERVICE);
                    if (null != telecomManager) {
                        List phoneAccountHandleList = TelecomUtil.getCallCapableAccounts(
                            telecomManager);
                        // More than one account is required, and SIP accounts count toward it, so
                        // a SIM plus a SIP account yields a single test and still returns true.
                        if ((null != phoneAccountHandleList) && (phoneAccountHandleList.size() > 1)) {
                            int count = phoneAccountHandleList.size();
                            int id = -1;
                            // index is the raw list position and becomes the slot, while id counts
                            // only non-SIP accounts for the test's name. With the accounts SIM,
                            // SIP, SIM, the tests are Sim1 on slot 0 and Sim2 on slot 2.
                            for (int index = 0; count != index; ++index) {
                                final PhoneAccountHandle phoneAccountHandle = (PhoneAccountHandle)phoneAccountHandleList.get(index);
                                // SIP accounts are not SIM cards
                                if (!phoneAccountHandle.getComponentName().getClassName().contains("SipConnectionService")) {
                                    ++id;
                                    phoneAccountHandle.getId();
                                    final PhoneAccount account = PhoneAccounts.getPhoneAccount(telecomManager, phoneAccountHandle);
                                    // The flag that SimCallTest reports as NetworkDiscovered is
                                    // whether the account is enabled. If getPhoneAccount gives
                                    // null, the resulting exception is caught and the next source
                                    // is tried.
                                    var simTest = new SimCallTest(activity, account.isEnabled(), index, id, configuration);
                                    testsList.add(simTest);
                                }
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                final SubscriptionManager subscriptionManager = SubscriptionManager.from(activity);
                final List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                // This source also needs more than one active subscription.
                if ((null != subscriptionInfoList) && (subscriptionInfoList.size() > 1)) {
                    for (int i = 0, n = subscriptionInfoList.size(); n != i; ++i) {
                        final SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(i);
                        int mnc = subscriptionInfo.getMnc();
                        subscriptionInfo.getSimSlotIndex();
                        subscriptionInfo.getCarrierName();
                        subscriptionInfo.getNumber();
                        // The list position, not getSimSlotIndex, serves as both slot and index.
                        // The flag is whether the mobile network code is nonzero.
                        var simTest = new SimCallTest(activity,
                            mnc != 0,
                            /* slotIndex */ i, i, configuration);
                        testsList.add(simTest);
                    }
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        try {
            final ImeiReader reader = ImeiReader.from(activity);
            final CellLocation[] cellLocation = new CellLocation[2];
            cellLocation[0] = reader.getPrimaryCellLocation();
            cellLocation[1] = reader.getSecondaryCellLocation();

            // Two SIMs are assumed only when the SIM is ready and the primary IMEI exists and
            // differs from the secondary. Each test's flag is whether its slot has a cell
            // location.
            if (reader.isSimReady() && (null != reader.getImeiPrimary()) && !reader.getImeiPrimary().equals(reader.getImeiSecondary())) {
                for (int i = 0, k = 2; k != i; ++i) {
                    var test = new SimCallTest(activity, null != cellLocation[i], i, i, configuration);
                    testsList.add(test);
                }
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached when no source found more than one SIM.
        return false;
    }
}
