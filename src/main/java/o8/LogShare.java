/*
 * A crash sets a flag in LogShare's own preferences. register checks the flag on an activity,
 * clears it, and shows a dialog whose send button calls share with AppLog's file, so AppLog.init
 * must have run. share wraps the file in a FileProvider URI and opens a chooser.
 */
package o8;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.obdadex.nsystest.provision.R;

import java.io.File;

import logging.AppLog;

/**
 * Sends the app's log file to another app (mail, messenger...) through the system's share sheet,
 * and offers it at the next start after a crash.
 */
public final class LogShare {

    private static final String PREFS = "log_share";
    private static final String CRASHED = "crashed";

    private LogShare() {
    }

    public static void markCrash(Context context) {
        // commit writes before returning, so the flag survives even when the crashing process ends
        // right after.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(CRASHED, true).commit();
    }

    /**
     * After a crash, asks once on this activity whether to send the log.
     */
    public static void register(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(CRASHED, false))
            return;
        // Cleared before the dialog shows, so the question is asked once even if it is dismissed.
        prefs.edit().remove(CRASHED).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_send_crash_log)
                .setPositiveButton(R.string.btn_send_log, (dialog, which) -> share(activity, getShareText(activity).toString(), AppLog.getLogFile()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void share(Activity activity, String text, File file) {
        // The authority, package name plus ".logs", must match a declared FileProvider that covers
        // the file, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".logs", file);
        // The read-grant flag lets the chosen app open the content URI.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is titled with the log file's name.
        activity.startActivity(Intent.createChooser(send, file.getName()));
    }

    public static StringBuilder getShareText(Context context) {
        // Builds package name, " log, ", manufacturer and model, ", Android " and the release;
        // returning a StringBuilder lets callers append more.
        return new StringBuilder(context.getPackageName())
                .append(" log, ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE);
    }
}
