/*
 * Once installed as the default handler, logs each uncaught exception with its thread name, sets
 * the crash flag, and then passes the exception on to the handler found at construction.
 */
package crash;

import android.content.Context;

import logging.AppLog;
import o8.LogShare;

/**
 * Writes an uncaught exception to the app's log and marks it for LogShare to offer at the next
 * start, then hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // The application context is kept so that the handler does not hold an activity.
        this.context = context.getApplicationContext();
        // Each start of StartupActivity installs a new handler: it replaces, not wraps, the last.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // After a second start, previous is still the first handler found, not the earlier
        // CrashHandler.
        previous = handler instanceof CrashHandler ? ((CrashHandler) handler).previous : handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        AppLog.e("CrashHandler", "Uncaught exception in " + thread.getName(), e);
        LogShare.markCrash(context);
        // The previous handler runs last because it may end the process.
        if (previous != null)
            previous.uncaughtException(thread, e);
    }
}
