/*
 * Runs a fingerprint sensor check through the platform FingerprintManager on API 23 and later.
 * addIfSupported adds an instance only when the permission is granted and sensor hardware is
 * detected, and start and addTo refresh the status text. When no fingerprint is enrolled, execute
 * asks the user to mark the test passed or failed. Otherwise it builds an AuthCallback, whose
 * constructor creates a keystore key requiring user authentication, binds an AES cipher to it and
 * starts authentication. Sensor callbacks then set the result or message, and stop cancels any
 * authentication still pending through the shared authCallback field.
 */
package app.fingerprint;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class AndroidFingerprintTest extends SensorTestCase {

    /**
     * One listener serves both dialog buttons; onDialogResult tells them apart by the button id.
     */
    private final DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> onDialogResult(dialog, which);
    private final FingerprintManager fingerprintManager;
    private final KeyguardManager keyguardManager;
    /**
     * Set by execute and cleared by stop; holds the running authentication so it can be cancelled.
     */
    private AuthCallback authCallback;

    private AndroidFingerprintTest(Context context, KeyguardManager keyguardManager, FingerprintManager fingerprintManager) {
        super("Buttons", "Fingerprints", "Fingerprint", context, R.drawable.ic_fingerprint, context.getString(R.string.test_fingerprint));
        this.fingerprintManager = fingerprintManager;
        this.keyguardManager = keyguardManager;
    }

    /**
     * The SDK_INT check below keeps the API 23 calls from running on older releases.
     */
    @SuppressLint("NewApi")
    public static boolean addIfSupported(Context context, List<SensorTestCase> list) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            final FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            //noinspection ConstantConditions
            if (fm != null && fm.isHardwareDetected()) {
                final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                list.add(new AndroidFingerprintTest(context, km, fm));
                return true;
            }
        }

        return false;
    }

    /**
     * Any which value other than the positive or negative button returns without setting a result,
     * leaving the test open.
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

    @TargetApi(Build.VERSION_CODES.M)
    private void updateStatus() {
        int text_id;
        // Checks run in priority order: missing enrolment first, then an unsecured lock screen,
        // since a key requiring user authentication needs a secure lock screen.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            text_id = R.string.msg_no_fingerprints_registered;
        } else if (!keyguardManager.isKeyguardSecure()) {
            text_id = R.string.msg_no_lock_disabled;
        } else {
            text_id = R.string.lbl_touch_to_test;
        }
        setMessage(text_id);
    }

    @Override
    public void stop() {
        super.stop();
        // Cancelling and dropping the callback stops the sensor from reporting into a test that is
        // no longer running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (authCallback != null) {
                authCallback.cancel();
                authCallback = null;
            }
        }
    }

    @Override
    public boolean start() {
        super.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateStatus();
        }
        return true;
    }

    @Override
    public Boolean execute() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Releases before API 23 lack FingerprintManager, so the test is marked Missing.
            setResult(eResult.Missing);
            return false;
        }

        // Without an enrolled finger nothing can be authenticated, so the result waits on the
        // user's dialog choice.
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.msg_no_fingerprints_mark_passed);
            builder.setPositiveButton(R.string.msg_test_passed, clickListener);
            builder.setNegativeButton(R.string.msg_test_failed, clickListener);
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.show();
            return true;
        }

        try {
            // The constructor starts authentication itself. If it throws, authCallback keeps its
            // earlier value and the test is marked Failed.
            authCallback = new AuthCallback();
        } catch (Exception e) {
            e.printStackTrace();
            setResult(eResult.Failed);
        }
        return true;
    }

    @Override
    public void addTo(LinearLayout parentLayout, LayoutInflater inflater) {
        super.addTo(parentLayout, inflater);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateStatus();
        }
    }

    /**
     * Owns one authentication attempt: the key, the cipher bound to it and the signal that cancels
     * the attempt.
     */
    private class AuthCallback extends FingerprintManager.AuthenticationCallback {
        private final FingerprintManager.CryptoObject cryptoObject;
        private CancellationSignal cancellationSignal = null;
        private KeyGenerator keyGenerator;
        private KeyStore keyStore;
        private Cipher cipher;

        public AuthCallback() throws Exception {
            // createKey must run first, because initCipher reads keyStore and the key stored
            // there.
            createKey();
            // initCipher returns false only when the key is permanently invalidated; its other
            // failures surface as RuntimeException, which execute also catches.
            if (!initCipher()) throw new Exception("Cipher init failed");

            cryptoObject = new FingerprintManager.CryptoObject(cipher);
            cancellationSignal = new CancellationSignal();
            // The permission is checked again at call time before the sensor is armed.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                setMessage(R.string.msg_fingerprint_touch);
                // Flags 0 and a null handler; results arrive through the four callback overrides
                // below.
                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            } else {
                throw new Exception("Missing permission");
            }
        }

        private boolean initCipher() {
            try {
                // Block mode and padding match the key spec in createKey, which allows the key
                // only in CBC mode with PKCS7 padding.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get Cipher", e);
            }

            try {
                // A KeyStore must be loaded before entries are read, and the AndroidKeyStore takes
                // a null parameter.
                keyStore.load(null);
                // Same alias as createKey uses, with no password.
                SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (KeyPermanentlyInvalidatedException e) {
                return false;
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }

        private void createKey() {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            try {
                // The generator is tied to the AndroidKeyStore provider, so the key is created and
                // kept there under the alias.
                keyGenerator = KeyGenerator.getInstance (KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e);
            }

            try {
                keyStore.load(null);
                keyGenerator.init(new
                        KeyGenParameterSpec.Builder("example_key",
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate with a fingerprint to authorize
                        // every use of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                // A new key is generated for each AuthCallback, under the same alias that
                // initCipher reads back.
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                    | CertificateException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Clearing the signal makes a second call a no-op.
         */
        public void cancel() {
            if (cancellationSignal != null) {
                cancellationSignal.cancel();
                cancellationSignal = null;
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Errors only update the message; the result is left as it was.
            setMessage(errString.toString());
        }

        @Override
        public void onAuthenticationFailed() {
            // A finger that is read but not recognised also sets Passed, the same as a match.
            setResult(eResult.Passed);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Sensor hints are shown as the message without ending the test.
            setMessage(helpString.toString());
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            setResult(eResult.Passed);
        }
    }
}
