/*
 * Reads IMEIs, SIM readiness and cell locations for SIM slots 0 and 1, choosing by Android API
 * level between per-slot calls and the older single-SIM calls. On levels without a per-slot call
 * only slot 0 gets an answer, and slot 1 yields null or false. Each reader keeps one
 * TelephonyManager and the application context for all its reads.
 */
package telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * Per-slot telephony reads for dual-SIM devices: IMEIs, SIM states and cell locations.
 */
@SuppressLint({"MissingPermission", "HardwareIds"})
public final class ImeiReader {

    private final Context context;
    private final TelephonyManager telephony;

    private ImeiReader(Context context) {
        // Only the application context is kept, so a reader that outlives an Activity does not
        // hold it.
        this.context = context.getApplicationContext();
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static ImeiReader from(Context context) {
        return new ImeiReader(context);
    }

    public boolean isDualSim() {
        // Below API 23 the answer is false without asking for the phone count, which those levels
        // lack.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && telephony.getPhoneCount() > 1;
    }

    public boolean isSimReady() {
        return telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isSlot1Active() {
        return isSlotActive(0);
    }

    public boolean isSlot2Active() {
        return isSlotActive(1);
    }

    public String getImeiPrimary() {
        return getImei(0);
    }

    public String getImeiSecondary() {
        return getImei(1);
    }

    public CellLocation getPrimaryCellLocation() {
        return getCellLocation(0);
    }

    public CellLocation getSecondaryCellLocation() {
        return getCellLocation(1);
    }

    private boolean isSlotActive(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephony.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        // Before API 26 there is no per-slot SIM state, so slot 0 falls back to the device-wide
        // state and slot 1 counts as inactive.
        return slot == 0 && isSimReady();
    }

    private String getImei(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return telephony.getImei(slot);
        // API 23 to 25 read the per-slot device ID instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return telephony.getDeviceId(slot);
        return slot == 0 ? telephony.getDeviceId() : null;
    }

    private CellLocation getCellLocation(int slot) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return slot == 0 ? telephony.getCellLocation() : null;
        // From API 24 a per-subscription TelephonyManager gives the location of one slot's
        // network.
        SubscriptionManager subscriptions = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo info = subscriptions.getActiveSubscriptionInfoForSimSlotIndex(slot);
        // A slot with no active subscription gives null rather than a location.
        return info == null ? null : telephony.createForSubscriptionId(info.getSubscriptionId()).getCellLocation();
    }
}
