package app.device;

import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

public final class SubscriptionUtil {

    /**
     * The platform's list, passed through. subscriptionManager must be non-null.
     */
    public static List<SubscriptionInfo> getAccessibleSubscriptions(SubscriptionManager subscriptionManager) {
        return subscriptionManager.getAccessibleSubscriptionInfoList();
    }
}
