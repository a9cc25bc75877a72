/*
 * Inflates the layout once and looks up the text view and the two buttons by id; a missing id
 * leaves that field null.
 */
package p6;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdadex.nsystest.provision.R;

/**
 * View binding of layout/log_activity.
 */
public final class LogActivityBinding {

    private final View root;
    public final TextView logText;
    public final Button clearButton;
    public final Button sendButton;

    private LogActivityBinding(View root) {
        this.root = root;
        logText = root.findViewById(R.id.log_text);
        clearButton = root.findViewById(R.id.clear_button);
        sendButton = root.findViewById(R.id.send_button);
    }

    public static LogActivityBinding inflate(LayoutInflater inflater) {
        // With a null parent the root is not attached and gets no parent layout params until it is
        // placed.
        return new LogActivityBinding(inflater.inflate(R.layout.log_activity, null, false));
    }

    public View getRoot() {
        return root;
    }
}
