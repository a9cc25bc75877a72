/*
 * Submits the collected test results to the server and tracks whether the last submission
 * succeeded. sendResults builds a message from the app's session id, results JSON and testing
 * time, then shows the loading view and enqueues the request. The callback hides the loading view,
 * sets resultsSent from the HTTP status, posts a ResultEvent and shows the server's reply in a
 * dialog. startTests clears the flag, so isResultsSent reports false until a new submission
 * succeeds.
 */
package com.obdadex.nsystest.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.api.ApiHelper;
import app.api.ApiService;
import app.tabs.PageTabs;

import app.ui.tests.BaseTestFragment2;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.net.model.ResultsMessage;
import com.obdadex.nsystest.net.model.ResultsResponse;
import com.obdadex.nsystest.provision.R;

import org.greenrobot.eventbus.EventBus;

import pager.Tabs;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import logging.AppLog;

import results.ResultsListener;

import app.events.ResultEvent;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MainActivityBase
        extends AppCompatActivity
        implements BaseTestFragment2.ActivityHost, ResultsListener {
    private ApiService client;
    private View loadingView;
    protected TextView statusLabel;
    private boolean resultsSent = false;

    /**
     * The view is looked up on first use, so the layout containing view_loading must already be
     * set.
     */
    private void setLoading(boolean loading) {
        if (null == loadingView) {
            loadingView = findViewById(R.id.view_loading);
        }
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected Tabs createAdapter() {
        return new Tabs(
                getSupportFragmentManager(),
                PageTabs.createTabs(getResources())
        );
    }

    /**
     * The response's Price becomes the title and its Message the body; OK only dismisses the
     * dialog.
     */
    private void showResultDialog(ResultsResponse res) {
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setTitle(res.Price);
        db.setMessage(res.Message);
        db.setPositiveButton(android.R.string.ok, null);
        db.show();
    }
    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void sendResults() {
        // Cleared first, so isResultsSent reads false while a request is in flight and after any
        // failure.
        resultsSent = false;
        if (null == client) {
            client = ApiHelper.createService(this);
        }
        App app = App.getInstance();
        long testTime = App.getInstance().getResults().getTestingTime();

        // If building the JSON fails, the error is logged and the message is still sent with null
        // results.
        JSONObject res = null;
        try {
            res = app.getResults().getResultsJSON();
        } catch (JSONException e) {
            AppLog.e("MainActivityBase", "getResultsJSON failed", e);
        }
        ResultsMessage msg = new ResultsMessage(app.getSessionId(), res, testTime);

        setLoading(true);
        client.receive(msg)
                .enqueue(new Callback<ResultsResponse>() {
                    @Override
                    public void onResponse(Call<ResultsResponse> call, Response<ResultsResponse> response) {
                        setLoading(false);

                        // Any non-2xx status leaves the flag false and puts the status code in the
                        // toast.
                        resultsSent = response.isSuccessful();
                        if (resultsSent) {
                            ResultsResponse data = response.body();
                            // The event is posted on every successful status, even when the body
                            // is empty and no dialog appears.
                            EventBus.getDefault().post(new ResultEvent());
                            if (null != data) {
                                showResultDialog(data);
                            }
                        } else {
                            Toast.makeText(MainActivityBase.this,
                                    getString(R.string.msd_send_failed) + " " + response.code(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResultsResponse> call, Throwable t) {
                        // Network or conversion failures leave resultsSent false, as set at the
                        // start of sendResults.
                        setLoading(false);
                        Toast.makeText(MainActivityBase.this,
                                getString(R.string.msd_send_failed) + " " + t.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void startTests() {
        resultsSent = false;
    }

    protected ResultsListener getResultsListener() {
        return this;
    }

    @Override
    public boolean isResultsSent() {
        return resultsSent;
    }
}
