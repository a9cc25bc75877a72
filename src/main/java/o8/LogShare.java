package o8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sends the app's log file to another app (mail, messenger...) through the system's share sheet.
 */
public final class LogShare {

    private LogShare() {
    }

    public static void share(Activity activity, String text, File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".logs", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, file.getName()));
    }

    public static StringBuilder getShareText(Context context) {
        return new StringBuilder(context.getPackageName())
                .append(" log, ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE);
    }
}
