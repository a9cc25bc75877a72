/*
 * Shared base for the call tests. The constructor reads a dial number and an auto-dial flag from
 * configuration. A subclass click sets launched and starts the intent from createDialIntent. A
 * later showResultDialog call asks the user whether the call worked and records Passed or Failed.
 * dialog holds the open question so onStop can dismiss it.
 */
package telephony;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import org.json.JSONObject;

import app.testing.SensorTestCase;

abstract class BaseCallTest extends SensorTestCase {
    /**
     * Set by a subclass click before dialing. showResultDialog acts only while it is true, and it
     * clears the flag.
     */
    protected boolean launched;
    private boolean autoDial;
    private AlertDialog dialog;
    /**
     * Stays empty unless configuration supplies DialNumber, which gives a bare tel: URI.
     */
    private String dialNumber = "";

    protected BaseCallTest(String name, Context context, int icon, String title, Configuration configuration) {
        super("Sensors", "Wireless", name, context, icon, title);
        if (null != configuration) {
            // The lookup always uses the Network entry whatever the subclass, so all call tests
            // share one number and one AutoDial setting.
            final Configuration.Test test = configuration.getTest("Sensors", "Wireless", "Network");
            if (null != test) {
                JSONObject options = test.options;
                if (null != options) {
                    this.dialNumber = options.optString("DialNumber", this.dialNumber);
                    this.autoDial = test.options.optBoolean("AutoDial", this.autoDial);
                }
            }
        }
    }

    /**
     * Percent-encodes each '#' so Uri.parse does not treat the rest of the number as a fragment.
     * For example, *#06# becomes tel:*%2306%23.
     */
    private String telUri() {
        String dial = "tel:" + this.dialNumber;
        char[] charArray = dial.toCharArray();
        dial = "";
        for (char c : charArray) {
            if (c == '#') {
                dial += Uri.encode("#");
            } else {
                dial += c;
            }
        }
        return dial;
    }

    protected Intent createDialIntent() {
        boolean canCallDirectly = false;
        String dial = telUri();

        // Calling directly needs both AutoDial and the CALL_PHONE grant. Otherwise ACTION_DIAL
        // only opens the dialer with the number filled in.
        if (autoDial && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE))
            canCallDirectly = true;

        Intent intent = new Intent(canCallDirectly ? Intent.ACTION_CALL : Intent.ACTION_DIAL)
            .setData(Uri.parse(dial));
        // NEW_TASK lets startActivity work from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.launched = false;
        // Dismisses a result dialog that is still open, so it does not outlive the stopped test.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void showResultDialog() {
        // Clearing launched first means one dial produces at most one dialog.
        if (launched) {
            launched = false;
            // The dialog is not cancelable, so it closes only through a button. Yes records
            // Passed, No records Failed, and Cancel leaves the result as it was.
            dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle())
                                                          .setMessage(getContext().getString(R.string.msg_call_successful))
                                                          .setCancelable(false)
                                                          .setPositiveButton(
                                                              R.string.btn_yes,
                                                              (dialogInterface, which) -> onPositiveClicked(dialogInterface, which))
                                                          .setNegativeButton(
                                                              R.string.btn_no,
                                                              (dialogInterface, which) -> onNegativeClicked(dialogInterface, which))
                                                          .setNeutralButton(
                                                              android.R.string.cancel,
                                                              (dialogInterface, which) -> onNeutralClicked(dialogInterface, which))
                                                          .show();
        }
    }

    /**
     * Each handler drops the reference, because the button press has already closed the dialog and
     * onStop then has nothing to dismiss.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int which) {
        setResult(eResult.Passed);
        dialog = null;
    }

    private void onNegativeClicked(DialogInterface dialogInterface, int which) {
        setResult(eResult.Failed);
        dialog = null;
    }

    private void onNeutralClicked(DialogInterface dialogInterface, int which) {
        dialog = null;
    }
}
