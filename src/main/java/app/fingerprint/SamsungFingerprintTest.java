/*
 * Runs the fingerprint check through the Samsung Pass SDK. addIfSupported adds an instance only
 * when the SDK initialises and reports the fingerprint feature. When no finger is registered,
 * execute asks the user to mark the result. Otherwise it clears the result to Unknown and starts
 * identification with this object as listener, and onFinished turns the returned status code into
 * a result. The identifying flag, shared by execute, stop, onCompleted and onFinished, tracks
 * whether an identify call may still be running so it can be cancelled.
 */
package app.fingerprint;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import app.testing.SensorTestCase;

import java.util.List;

public class SamsungFingerprintTest extends SensorTestCase implements SpassFingerprint.IdentifyListener {

    private final DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> onDialogResult(dialog, which);
    private final SpassFingerprint spassFingerprint;
    private boolean identifying;

    private SamsungFingerprintTest(Context context) {
        super("Buttons", "Fingerprints", "Fingerprint", context, R.drawable.ic_fingerprint, context.getString(R.string.test_fingerprint));
        spassFingerprint = new SpassFingerprint(context);
    }

    public static boolean addIfSupported(Context context, List<SensorTestCase> list) {
        boolean featureEnabled;
        try {
            final Spass spass = new Spass();
            spass.initialize(context);
            featureEnabled = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
        } catch (Exception ignore) {
            return false;
        }
        if (!featureEnabled) {
            return false;
        }
        list.add(new SamsungFingerprintTest(context));
        return true;
    }

    /**
     * Ids other than the positive and negative buttons return without setting a result.
     */
    private void onDialogResult(DialogInterface dialog, int which) {
        eResult result;
        if (AlertDialog.BUTTON_POSITIVE == which) {
            result = eResult.Passed;
        } else if (AlertDialog.BUTTON_NEGATIVE == which) {
            result = eResult.Failed;
        } else {
            return;
        }
        setResult(result);
    }

    private void updateStatus() {
        // Only finger registration is checked here; unlike the platform test there is no
        // lock-screen condition.
        int text_id = spassFingerprint.hasRegisteredFinger() ? R.string.lbl_touch_to_test : R.string.msg_no_fingerprints_registered;
        setMessage(text_id);
    }

    @Override
    public void stop() {
        super.stop();
        if (identifying) {
            try {
                // The flag is cleared before the cancel call, so it ends false even if cancelling
                // throws, which is ignored.
                identifying = false;
                spassFingerprint.cancelIdentify();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public boolean start() {
        super.start();
        updateStatus();
        return true;
    }

    @Override
    public Boolean execute() {
        if (!spassFingerprint.hasRegisteredFinger()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.msg_no_fingerprints_mark_passed);
            builder.setPositiveButton(R.string.msg_test_passed, clickListener);
            builder.setNegativeButton(R.string.msg_test_failed, clickListener);
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.show();
            return true;
        }
        // Clears any earlier result so a run in progress does not show a stale outcome.
        setResult(eResult.Unknown);
        try {
            if (identifying) {
                // A still-running identify is cancelled before a new one starts.
                spassFingerprint.cancelIdentify();
            }
            spassFingerprint.startIdentify(this);
            // Set only once startIdentify has returned without throwing.
            identifying = true;
            setMessage(R.string.msg_fingerprint_touch);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(eResult.Failed);
        }
        return true;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCompleted() {
        // Clearing the flag keeps a later stop call from cancelling an identify that has already
        // ended.
        identifying = false;
    }

    @Override
    public void onFinished(int status) {
        identifying = false;
        // Codes 0 and 16 pass, 100 and 4 fail, and any other code except 12 also fails. Code 12
        // only shows the quality message and returns, leaving the Unknown result set by execute.
        eResult result;
        // raw Spass identify status codes
        if (status == 0 || status == 16) {
            result = eResult.Passed;
        } else if (status == 100 || status == 4) {
            result = eResult.Failed;
        } else if (status == 12) {
            setMessage(R.string.msg_fingerprint_quality_failed);
            return;
        } else {
            result = eResult.Failed;
        }
        setResult(result);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void addTo(LinearLayout parentLayout, LayoutInflater inflater) {
        super.addTo(parentLayout, inflater);
        updateStatus();
    }
}
