/*
 * Reports whether the device holds an account whose type is in a fixed set, which needs the
 * GET_ACCOUNTS permission and the account service. Every account type found is logged before any
 * matching is done, and a missing permission, a missing service or a thrown error all yield false.
 */
package app.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Set;

import kotlin.collections.SetsKt;
import logging.AppLog;

public final class AccountUtil {

    public static final AccountUtil instance = new AccountUtil();

    /**
     * Each account's type field is matched against these entries by exact, case-sensitive string
     * equality.
     */
    private static final Set<String> GOOGLE_ACCOUNT_TYPES = SetsKt.setOf(new String[]{
            "com.google",
            "com.osp.app.signin",
            "com.huawei.hwid",
            "com.xiaomi"
    });

    private AccountUtil() {
    }

    public static final boolean hasGoogleAccount(Context ctx) {
        int permission = ContextCompat.checkSelfPermission(ctx, "android.permission.GET_ACCOUNTS");
        // 0 is PackageManager.PERMISSION_GRANTED; without the grant, no accounts are read at all.
        boolean hasGetAccounts = permission == 0;
        if (!hasGetAccounts) {
            return false;
        }

        AccountManager accountManager = (AccountManager) ctx.getSystemService("account");
        if (accountManager == null) {
            return false;
        }

        try {
            // From API 26, a null type asks for the accounts of every type visible to the caller;
            // older releases use getAccounts instead.
            Account[] accounts = (Build.VERSION.SDK_INT >= 26)
                    ? accountManager.getAccountsByType(null)
                    : accountManager.getAccounts();
            int i = 0;
            int length = accounts.length;
            for (int index = 0; index < length; index++) {
                AppLog.i("FRP", "Found account of type " + accounts[index].type);
            }

            int accountCount = accounts.length;
            while (i < accountCount) {
                if (GOOGLE_ACCOUNT_TYPES.contains(accounts[i].type)) {
                    return true;
                }
                i++;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
