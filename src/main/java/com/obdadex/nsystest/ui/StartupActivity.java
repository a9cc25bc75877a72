/*
 * Logs the device in with a PIN of at least five characters and routes to the next screen. The PIN
 * comes from the launching intent's CODE_AUTH extra or saved preferences and is then submitted at
 * once; otherwise typing a fifth character submits it. submitLogin checks permissions, collects
 * system info, attaches any IMEI or serial typed into the extra input, and enqueues the login.
 * loginCallback then either asks for that extra input, starts the wipe flow in erase mode, or
 * opens MainActivity. Permission requests return through onRequestPermissionsResult, which re-runs
 * the step that asked once everything is granted.
 */
package com.obdadex.nsystest.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.api.ApiHelper;
import app.api.ApiService;
import app.api.AuthPrefs;
import app.device.AccountUtil;
import app.sysinfo.PermissionUtils;
import app.sysinfo.SimpleTextWatcher;
import app.sysinfo.SystemInfoCollector;
import app.sysinfo.ViewUtils;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.net.model.LoginMessage;
import com.obdadex.nsystest.net.model.LoginResponse;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.debug.LogActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import logging.AppLog;

import crash.CrashHandler;
import o8.LogShare;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {
    /**
     * A non-2xx status clears the PIN and shows a wrong-passcode message for HTTP 401, or a
     * try-later message otherwise. A null body is ignored, with the loading view already hidden.
     */
    private final Callback<LoginResponse> loginCallback = new Callback<LoginResponse>() {
        @Override
        public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
            setLoading(false);
            if (!response.isSuccessful()) {
                pinInput.getText().clear();
                Toast.makeText(StartupActivity.this,
                        HttpURLConnection.HTTP_UNAUTHORIZED == response.code() ? R.string.msg_wrong_passcode : R.string.msg_try_later, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            LoginResponse data = response.body();
            if (null == data) {
                return;
            }
            // A server-reported error also clears the PIN. applyRequirements returns false when
            // the server asks for an IMEI or serial, so login stops here until the user submits
            // again with that input.
            if (null != data.Error) {
                pinInput.getText().clear();
                Toast.makeText(StartupActivity.this, data.Error.getMessage(), Toast.LENGTH_LONG).show();
            } else if (applyRequirements(data)) {
                // Only a non-empty connection id is accepted; it becomes the session id that
                // MainActivityBase later sends with the results.
                if (null != data.ConnectionID && !data.ConnectionID.isEmpty()) {
                    ViewUtils.hideKeyboard(StartupActivity.this);
                    loginResponse = data;
                    App.getInstance().setSessionId(data.ConnectionID);
                    // ERASEMODE goes to the wipe flow. NORMALMODE sets the running flag from
                    // HelpWindow, with null counting as false. Any other mode is logged and still
                    // opens MainActivity.
                    if ("ERASEMODE".equals(loginResponse.Mode)) {
                        handleEraseMode();
                    } else {
                        if ("NORMALMODE".equals(loginResponse.Mode)) {
                            App.getInstance().setRunning(null != data.HelpWindow && data.HelpWindow);
                        } else {
                            AppLog.d("StartupActivity", "Unknown mode passed " + loginResponse.Mode);
                        }
                        openMainActivity(true);
                    }
                } else {
                    pinInput.getText().clear();
                    Toast.makeText(StartupActivity.this, R.string.msg_try_later, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onFailure(Call<LoginResponse> call, Throwable t) {
            setLoading(false);
            pinInput.getText().clear();
            Toast.makeText(StartupActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
        }
    };
    private View additionalInputContainer;
    private EditText additionalInput;
    private EditText pinInput;
    private ApiService api;
    private View sendButton;
    private TextView messageLabel;
    private LoginResponse loginResponse;
    private View loadingView;
    private InputMode inputMode = InputMode.Any;

    /**
     * Accepts 13 to 15 digits only: a 15-digit value passes, one containing a letter does not.
     */
    private static boolean isImei(String code) {
        return code.matches("[0-9]{13,15}");
    }

    /**
     * Accepts 7 to 14 ASCII letters or digits, so a 13- or 14-digit string matches both this and
     * isImei.
     */
    private static boolean isSerial(String code) {
        return code.matches("[a-zA-Z0-9]{7,14}");
    }

    private void onSendClicked(View view) {
        submitLogin();
    }

    private void focusPinInput() {
        ViewUtils.showKeyboard(pinInput);
    }

    private boolean onLogoLongClick(View view) {
        LogActivity.start(this);
        return true;
    }

    private void submitLogin() {
        // Without permissions, the runtime request is made with code 3, and a full grant calls
        // this method again.
        if (!ensurePermissions(true))
            return;
        String pin = pinInput.getText().toString();
        // A PIN shorter than five characters returns silently, without a message.
        if (pin.length() < 5) {
            return;
        }
        if (!isInputValid()) {
            additionalInput.setError(getString(R.string.msg_input));
            return;
        }
        // The device id is attached after collection, so it lands inside the collected "device"
        // object.
        JSONObject systemInfo = SystemInfoCollector.collectSystemInfo(StartupActivity.this);
        attachDeviceId(systemInfo);
        setLoading(true);

        // this PIN switches the client to the staging endpoint
        if ("93213".equals(pin)) {
            // api is rebuilt after switching, so this login and later calls use the new endpoint.
            ApiHelper.useStagingEndpoint();
            api = ApiHelper.createService(StartupActivity.this);
        }
        Call<LoginResponse> call = api.login(new LoginMessage(pin, systemInfo, "com.obdadex.nsystest.provision"));
        call.enqueue(loginCallback);
    }

    private void setLoading(boolean loading) {
        loadingView.setVisibility(
                loading ? View.VISIBLE : View.GONE
        );
    }

    /**
     * checks if additionalInput, if it is visible at the moment, contains valid input
     *
     * @return true if additionalInput is not visible or if it has input that correspond to current inputMode 
     */
    private boolean isInputValid() {
        // With the container hidden no extra id is required, so this returns true whatever the PIN
        // holds.
        if (View.GONE == additionalInputContainer.getVisibility()) {
            return true;
        }
        String val = readInputValue();
        // Any mode accepts either format; IMEI and Serial modes accept only their own.
        if (InputMode.Any == inputMode) {
            return isImei(val) || isSerial(val);
        } else {
            if (InputMode.IMEI == inputMode) {
                return isImei(val);
            } else {
                return isSerial(val);
            }
        }
    }

    private void handleEraseMode() {
        // Without a Google account the wipe screen opens directly; otherwise a dialog says
        // accounts were found and nothing further happens.
        if (!AccountUtil.hasGoogleAccount(this)) {
            Intent it = new Intent(StartupActivity.this, SimpleWipeActivity.class);
            startActivity(it);
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_activity_wipe))
                .setMessage(getString(R.string.msg_accounts_found))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }


    private boolean applyRequirements(LoginResponse data) {
        // No requirements means no extra input: the field is hidden and cleared, and the login
        // proceeds.
        if (null == data.Requirements || null == data.Requirements.Properties
                || data.Requirements.Properties.isEmpty()) {
            additionalInputContainer.setVisibility(View.GONE);
            additionalInput.setText("");
            return true;
        }
        messageLabel.setText(data.Requirements.Message);
        // The mode comes from the requirement text: "Enter imei" mentions IMEI in any case and
        // selects IMEI mode, while any other text selects Serial.
        if (data.Requirements.Message.toUpperCase(Locale.ENGLISH).contains("IMEI")) {
            inputMode = InputMode.IMEI;
        } else {
            inputMode = InputMode.Serial;
        }
        // Shown first: setting the input type re-sets the text, and the watcher then checks it.
        additionalInputContainer.setVisibility(View.VISIBLE);
        additionalInput.setInputType(InputMode.IMEI == inputMode ?
                InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        ViewUtils.showKeyboard(additionalInput);
        // Returning false tells the callback to wait until the user supplies the id.
        return false;
    }

    private String readInputValue() {
        // Spaces and hyphens are stripped, so "12 3456-7890" is checked as "1234567890".
        return additionalInput.getText().toString().replace(" ", "").replace("-", "");
    }

    /**
     * this method tries to add IMEI or Serial to the data json that will be pushed to server.
     * if additionalInputContainer is visible, it's value will be written to one of two fields.
     * the type of the field to write to (IMEI or Serial) is determined by inputMode.
     * if inputMode is 'any' then the value will be tested and written to appropriate field,
     * or not written at all if it is neither IMEI nor Serial
     *
     * @param data - the JSON to which the additional data should be appended
     */
    private void attachDeviceId(JSONObject data) {
        if (View.GONE == additionalInputContainer.getVisibility()) {
            return;
        }
        if (null == data) {
            return;
        }
        try {

            // Without a "device" object in the collected info, the id is not sent at all.
            JSONObject dev = data.optJSONObject("device");
            if (null == dev) {
                return;
            }
            String val = readInputValue();
            if (InputMode.IMEI == inputMode) {
                dev.put("IMEI", val);
            } else if (InputMode.Serial == inputMode) {
                dev.put("serial", val);
            } else {
                // mode - any. Test: imei or serial?
                if (isImei(val)) {
                    dev.put("IMEI", val);
                } else if (isSerial(val)) {
                    dev.put("serial", val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any is only the initial value; applyRequirements changes it, and only to IMEI or Serial.
     */
    private enum InputMode {
        IMEI, Serial, Any
    }

    /**
     * The intent extra wins over the PIN saved in preferences.
     */
    private String getAuthCode() {
        Intent it = getIntent();
        if (null != it) {
            String stCode = it.getStringExtra("CODE_AUTH");
            if (null != stCode) {
                return stCode;
            }
        }
        return AuthPrefs.getAuthCode(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

        // Results from any earlier run are cleared each time this screen is created.
        App.getInstance().getResults().clear();

        pinInput = findViewById(R.id.ed_pin);

        String code = getAuthCode();
        // Only whether a PIN exists is logged, never its value.
        AppLog.i("StartupActivity", "Using PIN " + (null != code && !code.isEmpty() ? "<provided>" : "<none>"));
        if (null != code && !code.isEmpty()) {
            pinInput.setText(code);
        }

        pinInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Submits as soon as exactly five characters are present, provided any required
                // extra id is already valid.
                if (s.length() == 5 && isInputValid()) {
                    submitLogin();
                }
            }
        });
        loadingView = findViewById(R.id.view_loading);
        additionalInputContainer = findViewById(R.id.cnt_additional_input);
        additionalInput = additionalInputContainer.findViewById(R.id.ed_input);
        sendButton = additionalInputContainer.findViewById(R.id.btn_send);
        messageLabel = additionalInputContainer.findViewById(R.id.lbl_message);
        sendButton.setOnClickListener(view -> onSendClicked(view));
        // The send button starts disabled and is enabled only while the PIN has five characters
        // and the extra id fits the current mode.
        sendButton.setEnabled(false);
        additionalInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(5 == pinInput.length() && isInputValid());
            }
        });

        // Replaces the process-wide handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        LogShare.register(this);

        api = ApiHelper.createService(this);

        // A provided PIN logs in straight away; otherwise the keyboard is shown after a 500 ms
        // delay.
        if (null != code && !code.isEmpty()) {
            submitLogin();
        } else {
            pinInput.postDelayed(() -> focusPinInput(), 500);
        }

        // A long press on the logo opens the log screen.
        findViewById(R.id.img_logo).setOnLongClickListener(view -> onLogoLongClick(view));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new CODE_AUTH only fills the PIN field; the PIN watcher then submits it if it has
        // exactly five characters.
        String code = intent.getStringExtra("CODE_AUTH");
        if (null != code) {
            pinInput.setText(code);
        }
    }


    /**
     * checks permissions
     *
     * @param requestIfNeeded - if set to true, then calling this method will ask user to allow
     *                        some permissions, which are not allowed yet.
     * @return true if all needed permissions are allowed
     */
    public boolean ensurePermissions(boolean requestIfNeeded) {
        // Request code 3 marks this request, so a full grant re-runs submitLogin.
        List<String> absentPerm = PermissionUtils.getDeniedPermissions(this,
                PermissionUtils.getRequiredPermissions(false));
        if (requestIfNeeded) {
            if (!absentPerm.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        absentPerm.toArray(new String[0]), 3);
            }

        }
        return absentPerm.isEmpty();
    }

    /**
     * The same permission check, but request code 1 makes a full grant continue to
     * openMainActivity.
     */
    public boolean ensureLaunchPermissions(boolean requestIfNeeded) {
        List<String> absentPerm = PermissionUtils.getDeniedPermissions(this,
                PermissionUtils.getRequiredPermissions(false));
        if (requestIfNeeded) {
            if (!absentPerm.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        absentPerm.toArray(new String[0]), 1);
            }
        }
        return absentPerm.isEmpty();
    }

    public void openMainActivity(boolean requestIfNeeded) {
        if (ensureLaunchPermissions(requestIfNeeded)) {

            // loginResponse is set in the callback before either path reaches this method.
            if (loginResponse.TestsSettings != null) {
                App.getInstance().getConfiguration().init(loginResponse.TestsSettings);
            }
            Intent it = new Intent(StartupActivity.this, MainActivity.class);
            // MainActivity opens on the page last recorded in the results, and finishing keeps
            // Back from returning to the PIN screen.
            it.putExtra("START_PAGE", App.getInstance().getResults().getLastPage());
            startActivity(it);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission ends here without a retry, so the user must act again.
        for (int res : grantResults) {
            if (res != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (3 == requestCode) {
            submitLogin();
        } else if (1 == requestCode) {
            openMainActivity(false);
        } else if (2 == requestCode) {
            handleEraseMode();
        }
    }
}
