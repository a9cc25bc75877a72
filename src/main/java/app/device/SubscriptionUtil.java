package app.device;

import android.telephony.SubscriptionManager;

import java.util.List;

public final class SubscriptionUtil {

    /**
     * Raw List passed through from the platform. subscriptionManager must be non-null.
     */
    public static List getAccessibleSubscriptions(SubscriptionManager subscriptionManager) {
        return subscriptionManager.getAccessibleSubscriptionInfoList();
    }
}
