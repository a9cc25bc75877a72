/*
 * Shows the text of the application log file in a scrolling view and lets the user clear or share
 * it. onCreate reads the file once, line by line, into the text view. The clear and send buttons
 * get listeners only when that text is non-empty; otherwise a placeholder is shown and both
 * buttons are disabled. Clearing deletes the log through AppLog and disables both buttons again.
 */
package com.obdadex.nsystest.ui.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdadex.nsystest.provision.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import logging.AppLog;
import o8.LogShare;
import p6.LogActivityBinding;

public class LogActivity extends AppCompatActivity {

    private LogActivityBinding binding;

    /**
     * Scroll the view to the bottom.
     * @param view
     */
    private static void scrollToBottom(ScrollView view) {
        view.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Clear the log.
     * @param view
     */
    private void onClearClicked(View view) {
        AppLog.clear();
        binding.logText.setText("");
        binding.clearButton.setEnabled(false);
        binding.sendButton.setEnabled(false);
    }

    /**
     * Share the log file.
     * @param file
     * @param view
     */
    private void onSendClicked(File file, View view) {
        // Shares the same File object captured in onCreate, with share text built from this
        // activity.
        LogShare.share(this, LogShare.getShareText(this).toString(), file);
    }

    /**
     * Start the activity.
     * @param activity
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, LogActivity.class));
    }

    /*
     * Life cycle
     */

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflate the layout
        binding = LogActivityBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        // get the log file
        File file = AppLog.getLogFile();
        if (file.exists()) {
            // read from the log file
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                // Each line gets a newline appended, so two lines yield text ending in a newline,
                // while a file with no lines leaves the buffer empty and falls through to the
                // placeholder below.
                for (String s; (s = reader.readLine()) != null;) {
                    buffer.append(s);
                    buffer.append("\n");
                }
                binding.logText.setText(buffer);
                final ScrollView scroll = findViewById(R.id.cnt_scroll);
                // Posted rather than called directly, so the scroll runs after the new text has
                // been laid out and the scroll range is known.
                scroll.post(() -> scrollToBottom(scroll));
            } catch (IOException e) {
                // The text is not set on a read error, so the length check below decides from
                // whatever the view already holds.
                e.printStackTrace();
            }
        }
        // disable buttons if the log is empty
        if (binding.logText.getText().length() ==0) {
            // Buttons get no listeners in this branch, so only a non-empty log can be cleared or
            // sent.
            binding.logText.setText("---Empty---");
            binding.clearButton.setEnabled(false);
            binding.sendButton.setEnabled(false);
        } else {
            binding.clearButton.setOnClickListener((v) -> onClearClicked(v));
            binding.sendButton.setOnClickListener((v) -> onSendClicked(file, v));
        }
    }

}
