package com.obdadex.nsystest.ui.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;
import java.util.Arrays;

import logging.AppLog;
import m8.LogSettings;
import o8.LogShare;

/**
 * A label that shows the configured log level and, in verbose mode, the log size. Tapping it opens
 * a dialog to pick the level and, when a log file exists, to send or clear it.
 */
public class DebugLogLabel extends AppCompatTextView {

    // available levels
    private static final CharSequence LEVEL_NAMES[] = {
            "off",
            "DEBUG",
            "INFO",
            "WARN",
            "ERROR",
    };

    // values corresponding with the level names
    private static final int[] LEVEL_VALUES = {
            0,
            Log.DEBUG,
            Log.INFO,
            Log.WARN,
            Log.ERROR,
    };

    private LogSettings levelStore;
    private boolean verbose;

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public DebugLogLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout preview, levelStore stays null and no listener is set, so no other method
        // may run there.
        if (isInEditMode()) {
            return;
        }
        // read the option preference
        verbose = attrs.getAttributeBooleanValue(null, "verbose", verbose);
        // initiate
        levelStore = AppLog.getSettings();
        updateSummary();
        setOnClickListener((view) -> onLabelClicked(view));

    }

    /**
     * Find the activity this view nested in
     * @return the activity
     */
    private Activity getActivity() {
        Context context = getContext();
        // Walks the wrapper chain to the hosting Activity. Returns null when the view is not
        // inside one, and sendLog then gets a null activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Get the current configured log level
     * @return level string
     */
    private CharSequence getEntry() {
        int index = findLevelIndex(levelStore.getLevel());
        // A level missing from LEVEL_VALUES gives a negative binarySearch result, which is shown
        // as "off".
        if (index >= 0 && index < LEVEL_NAMES.length) {
            return LEVEL_NAMES[index];
        }
        return "off";
    }

    /**
     * Get the log file
     * @return log file
     */
    private File getLogFile() {
        return AppLog.getLogFile();
    }

    /**
     * Get view summary
     * @return the summary
     */
    private String getSummary() {
        // the summary is shown in verbose mode only
        if (!verbose) {
            return "";
        }
        CharSequence entry = getEntry();
        File file = getLogFile();
        if (file.exists()) {
            // Integer division truncates: 1500 bytes shows "1kb" and anything under 1024 bytes
            // shows "0kb".
            return ": " + entry + "\n" + (file.length() / 1024) + "kb";
        }
        return ": " + entry + "\nNo log found";
    }

    /**
     * Find the index corresponding to the level value
     * @param level the level to lookup
     * @return the level index value
     */
    private int findLevelIndex(int level) {
        // binarySearch needs LEVEL_VALUES sorted ascending (0, then Log.DEBUG up to Log.ERROR).
        // Each index must also match LEVEL_NAMES, so both arrays change together.
        return Arrays.binarySearch(LEVEL_VALUES, level);
    }

    /**
     * The label is clicked
     * @param view
     */
    private void onLabelClicked(View view) {
        showLevelDialog();
    }

    /**
     * One of the level options selected
     * @param dialog
     * @param which
     */
    private void onLevelSelected(DialogInterface dialog, int which) {
        if (which >= 0 && which < LEVEL_VALUES.length) {
            int level = LEVEL_VALUES[which];
            levelStore.setLevel(level);
            // activate/deactivate log output
            AppLog.saveLevel(level);
            updateSummary();
        }
        // The dialog closes on every choice, including an out-of-range index that changes nothing.
        dialog.dismiss();
    }

    /**
     * Share the log file.
     * @param activity
     * @param file
     * @param dialog
     * @param which
     */
    private void sendLog(final Activity activity, File file, DialogInterface dialog, int which) {
        LogShare.share(activity, LogShare.getShareText(getContext()).toString(), file);
    }

    /**
     * Remove log file.
     * @param dialog
     * @param which
     */
    private void clearLog(DialogInterface dialog, int which) {
        AppLog.clear();
        // Refresh so the size line reflects the cleared log.
        updateSummary();
    }

    /**
     * Show log level selection dialog.
     */
    private void showLevelDialog() {
        // find the currently selected option in the level store
        int sel = findLevelIndex(levelStore.getLevel());
        // build the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Any negative sel, from an unknown stored level, leaves no option checked.
        builder.setSingleChoiceItems(LEVEL_NAMES, sel, (dialog, which) -> onLevelSelected(dialog, which));
        File file = getLogFile();
        // Send and Clear are offered only if the file exists when the dialog opens.
        if (file.exists()) {
            Activity activity = getActivity();
            builder.setPositiveButton("Send", (dialog, which) -> sendLog(activity, file, dialog, which));
            builder.setNeutralButton("Clear", (dialog, which) -> clearLog(dialog, which));
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Update the log level summary view
     */
    @SuppressLint("SetTextI18n")
    private void updateSummary() {
        setText("Debug level" + getSummary());
    }

}
