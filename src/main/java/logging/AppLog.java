/*
 * A static logger set up by init, which places the file in the app's files directory and loads the
 * stored level. init must come before saveLevel, clear or any file write. Every message reaches
 * logcat; write then appends one timestamped line, plus any stack trace, when the level allows.
 * saveLevel updates the live LogSettings and also persists the level.
 */
package logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import m8.LogSettings;

/**
 * The app's logger: each call goes to logcat and, at or above the stored level, is appended to the
 * log file that LogActivity shows.
 */
public final class AppLog {

    private static final String LEVEL = "level";
    /**
     * The shared formatter is used only inside the synchronized write, so its calls never overlap.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static File logFile;
    private static SharedPreferences preferences;
    /**
     * Until init runs, DEBUG applies.
     */
    private static LogSettings settings = new LogSettings(Log.DEBUG);

    private AppLog() {
    }

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "app.log");
        preferences = context.getSharedPreferences("log_settings", Context.MODE_PRIVATE);
        settings = new LogSettings(preferences.getInt(LEVEL, Log.DEBUG));
    }

    public static LogSettings getSettings() {
        return settings;
    }

    public static void saveLevel(int level) {
        settings.setLevel(level);
        preferences.edit().putInt(LEVEL, level).apply();
    }

    public static File getLogFile() {
        return logFile;
    }

    public static synchronized void clear() {
        // Holds the same class lock as write, so a deletion can't interleave with an append; the
        // next write creates the file again.
        logFile.delete();
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    private static synchronized void write(int priority, String tag, String msg, Throwable t) {
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
        int level = settings.getLevel();
        // Level 0 turns file output off; otherwise lower priorities are skipped, e.g. level WARN
        // drops d and i calls.
        if (level == 0 || priority < level)
            return;
        // The file is reopened in append mode on each call and closed by try-with-resources.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            // The letter is picked by its offset from VERBOSE, which is 2: WARN is 5, giving index
            // 3 and the letter W; line shape is "time W/tag: message".
            out.println(TIME.format(new Date()) + " " + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg);
            if (t != null)
                t.printStackTrace(out);
        } catch (IOException e) {
            // A write failure only reaches logcat; the caller never sees it.
            Log.w("AppLog", "Failed to write the log file", e);
        }
    }
}
