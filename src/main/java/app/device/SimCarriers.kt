/*
 * Lists the carrier names of the device's SIM subscriptions, one entry per subscription, picking
 * the source by API level. On P and later it first uses
 * SubscriptionUtil.getAccessibleSubscriptions. Otherwise, or when that gives null, it uses the
 * active subscription list. When that is null too, or on API levels below LOLLIPOP_MR1, it returns
 * a one-item list holding the TelephonyManager SIM operator name.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object SimCarriers {

    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getCarrierNames(context: Context): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val manager =
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val accessibleSubscriptions = SubscriptionUtil.getAccessibleSubscriptions(manager)
                if (accessibleSubscriptions != null) {
                    // carrierName is a CharSequence, so each one is turned into a String. A
                    // non-null empty list is returned as is, without any fallback.
                    return accessibleSubscriptions.map { it.carrierName.toString() }.toList()
                }
            }
            val activeSubscriptionInfoList = manager.activeSubscriptionInfoList
            // Only null falls back to the single SIM operator name; an empty active list returns
            // an empty result.
            if (activeSubscriptionInfoList != null) {
                return activeSubscriptionInfoList.map { it.carrierName.toString() }.toList()
            }
            listOf(
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName
            )
        } else {
            // SubscriptionManager is unavailable below LOLLIPOP_MR1, so only the default SIM's
            // name can be reported.
            listOf(
                (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName
            )
        }
    }
}
