/*
 * Charges an erase licence on the server and, once that succeeds, wipes the device through
 * DeviceAdminHelper. onCreate takes an optional WIPE_TYPE extra, and then requestErase enqueues
 * the request. A failed call shows a message and finishes, while a successful one calls
 * performWipe. When requestAdminAccess returns false, performWipe stops, and onActivityResult
 * calls it again for request code 101 with a result other than cancelled.
 */
package com.obdadex.nsystest.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.net.model.EraseRequest;
import com.obdadex.nsystest.net.model.EraseResponse;
import com.obdadex.nsystest.provision.R;

import app.api.ApiHelper;
import app.api.ApiService;
import app.sysinfo.DeviceAdminHelper;
import logging.AppLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimpleWipeActivity extends AppCompatActivity {


    /**
     * Static, so a type set by one launch stays in effect for later launches in the same process
     * that omit the extra.
     */
    private static String wipeType = "ERASESECURE";
    private DeviceAdminHelper eraseLicense;

    private View loadingView;
    private void requestErase() {
        loadingView.setVisibility(View.VISIBLE);
        ApiService service = ApiHelper.createService(this);

        App app = App.getInstance();

        EraseRequest request = new EraseRequest(app.getSessionId());
        service.chargeLicense(request).enqueue(new Callback<EraseResponse>() {
            @Override
            public void onResponse(Call<EraseResponse> call, Response<EraseResponse> response) {
                // An HTTP failure, an empty body or an Error in the body all count as failure; the
                // toast prefers the server's message and otherwise shows the HTTP code.
                if (!response.isSuccessful() || response.body() == null || response.body().Error != null) {
                    AppLog.warn("SimpleWipeActivity", "ChargeLicense failed " + response.code());
                    String errMsg = response.body() == null || response.body().Error == null ? null : response.body().Error.getMessage();
                    if (errMsg == null) errMsg = "Error code:" + response.code();
                    Toast.makeText(SimpleWipeActivity.this, errMsg, Toast.LENGTH_LONG).show();
                    loadingView.setVisibility(View.GONE);
                    finish();
                } else {
                    performWipe();
                }
            }

            @Override
            public void onFailure(Call<EraseResponse> call, Throwable t) {
                AppLog.e("SimpleWipeActivity", "ChargeLicense failed", t);
                loadingView.setVisibility(View.GONE);
                Toast.makeText(SimpleWipeActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void performWipe() {
        if (!eraseLicense.requestAdminAccess(this)) return;

        Toast.makeText(this, getString(R.string.msg_wipe_initiated), Toast.LENGTH_LONG).show();

        loadingView.setVisibility(View.VISIBLE);
        // ERASEALL and ERASESECURE, the default, request a secure wipe; any other type passes
        // false.
        boolean secWipe = "ERASEALL".equals(wipeType) || "ERASESECURE".equals(wipeType);
        eraseLicense.wipeDevice(secWipe);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED (0), such as RESULT_OK (-1), retries the wipe.
        if (101 == requestCode && resultCode != 0) {
            performWipe();
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_wipe);
        loadingView = findViewById(R.id.view_loading);

        eraseLicense = new DeviceAdminHelper(this);
        Intent i = getIntent();
        if(i != null) {
            String wt = i.getStringExtra("WIPE_TYPE");
            if (wt != null) wipeType = wt;
        }

        requestErase();
    }


}
