/*
 * Reports, per SIM slot, whether a card is present, as a list indexed by slot. From O onward it
 * gets a slot count from getSimSlotCount and reads getSimState for each index. Before O it uses
 * ImeiReader's dual-SIM checks, or else the single default SIM state. isActiveSimState turns
 * platform state constants into booleans. If the telephony service is missing, the result is an
 * empty list.
 */
package app.device

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import telephony.ImeiReader

object SimStates {
    @JvmStatic
    fun getSimStates(context: Context): List<Boolean?> {
        // The nullable cast lets a missing service end in an empty list instead of a crash.
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            ?: return emptyList()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return buildList {
                // The range excludes its end: a count of 2 queries slots 0 and 1, and a count of 0
                // gives an empty list.
                for (i in 0..<getSimSlotCount(context, telephony)) {
                    add(isActiveSimState(telephony.getSimState(i)))
                }
            }
        }

        val imeiReader = ImeiReader.from(context)
        return if (imeiReader.isDualSim()) {
            // Slot 1's result comes first and slot 2's second, matching the slot order used on the
            // O+ path.
            listOf(imeiReader.isSlot1Active(), imeiReader.isSlot2Active())
        } else {
            listOf(isActiveSimState(telephony.simState))
        }
    }

    private fun getSimSlotCount(context: Context, manager: TelephonyManager): Int {
        // On LOLLIPOP_MR1 up to M, the maximum subscription count stands in for the slot count;
        // below that, one slot is assumed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.activeModemCount
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.phoneCount
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val subscriptionManager =
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            subscriptionManager.activeSubscriptionInfoCountMax
        } else {
            1
        }
    }

    private fun isActiveSimState(simState: Int): Boolean {
        // PIN, PUK and network-locked cards count as active because a card is inserted. Absent,
        // unknown and any other state are false.
        return when (simState) {
            TelephonyManager.SIM_STATE_ABSENT,
            TelephonyManager.SIM_STATE_UNKNOWN -> false
            TelephonyManager.SIM_STATE_PIN_REQUIRED,
            TelephonyManager.SIM_STATE_PUK_REQUIRED,
            TelephonyManager.SIM_STATE_NETWORK_LOCKED,
            TelephonyManager.SIM_STATE_READY -> true
            else -> false
        }
    }
}
