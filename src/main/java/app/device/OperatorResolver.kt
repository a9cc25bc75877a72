/*
 * Maps the device's current carrier to one of three fixed display names by trying sources in
 * order. resolveOperatorName first checks the APN of the active mobile network. Next it checks the
 * first non-WIFI network that has non-blank extra info. Last it checks the SIM operator code or
 * subscriber ID. Each stage returns null when nothing matches, so the next stage runs, and the
 * result is null only when all three fail.
 */
package app.device

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import android.text.TextUtils

object OperatorResolver {
    private fun getActiveExtraInfo(context: Context): String? {
        val activeNetworkInfo =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // Returns null when there is no active network, when it is unavailable, or when it is
        // WIFI, because only a mobile connection's extra info is treated as an APN.
        return if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable || activeNetworkInfo.typeName == "WIFI") {
            null
        } else {
            activeNetworkInfo.extraInfo
        }
    }

    private fun getAllExtraInfos(context: Context): List<String?> {
        val allNetworkInfo =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).allNetworkInfo
        // The list keeps the order the system reports networks in, so index 0 in the caller is the
        // first usable mobile APN.
        return allNetworkInfo
            .filterNot { it.typeName == "WIFI" }
            .filter { it.extraInfo != null && it.extraInfo.isNotBlank() }
            .map { it.extraInfo }
            .toList()
    }

    @JvmStatic
    fun resolveOperatorName(context: Context): String? {
        val apn = getActiveExtraInfo(context)
        if (apn != null) {
            // A recognised APN returns at once; an unrecognised one falls through to the next
            // source instead of ending with null.
            operatorForApn(apn)?.let { return it }
        }
        // Only the first non-WIFI network's APN is consulted
        val extraInfos = getAllExtraInfos(context)
        if (extraInfos.isNotEmpty()) {
            operatorForApn(extraInfos[0])?.let { return it }
        }
        // Reached when neither APN matched, including when there is no mobile network at all.
        return getSimOperatorName(context)
    }

    @Suppress("SpellCheckingInspection")
    private fun operatorForApn(name: String?): String? {
        // Matching is exact and case-sensitive, so "CMNET" or any decorated APN string returns
        // null.
        return when (name) {
            "cmwap", "cmnet" -> "China Mobile"
            "uninet", "uniwap", "3gwap", "3gnet" -> "China Unicom"
            "ctwap", "ctnet" -> "China Telecom"
            else -> null
        }
    }

    // %通过sim获取运营商名称%
    @SuppressLint("MissingPermission")
    fun getSimOperatorName(context: Context): String? {
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // 优先使用SIM运营商代码，为空时改用IMSI
            var simOperator = manager.simOperator
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = manager.subscriberId
            }
            if (TextUtils.isEmpty(simOperator)) {
                return null
            }

            //中国移动
            if (simOperator.contains("46000") || simOperator.contains("46002")) {
                return "China Mobile"
            } else if (simOperator.contains("46001")) { //中国联通
                return "China Unicom"
            } else if (simOperator.contains("46003")) { //中国电信
                return "China Telecom"
            }
        } catch (x: Exception) {
            // Any exception, such as a missing-permission failure, is only logged, and the method
            // then returns null.
            x.printStackTrace()
        }
        return null
    }
}
