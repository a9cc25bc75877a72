/*
 * Builds the final summary page. On activation it finishes the tests and lists one header per
 * configured area, in the configured page order, with that area's results, then adds testing time
 * and device facts such as serials, IMEIs, RAM, storage and Google-account state. Tapping an area
 * header jumps back to that page. The reminder label and the wipe button swap depending on whether
 * the host reports the run as finished and in test. The view is refreshed on resume, on activation
 * and on every ResultEvent received over EventBus while the fragment is resumed.
 */
package app.ui.tests;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.ResultsListHeader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.device.AccountUtil;
import app.device.DeviceIds;
import app.device.RamInfo;
import app.device.StorageInfo;
import app.events.ResultEvent;
import app.sysinfo.MiscUtils;
import app.sysinfo.SizeFormatter;

public class ResultsFragment extends BaseTestFragment2
{
    private View reminderView;
    private LinearLayout resultsContainer;
    private View wipeButton;

    /**
     * Rows are appended in a fixed order after the timing row. Serials and sizes that come back
     * null are skipped, while the FRP row is always added.
     */
    private void addDeviceInfo(LayoutInflater inflater, App app) {
        String serial = DeviceIds.getSysSerial(app);
        if (serial != null) {
            addExtraRow(inflater, "serial", serial);
        }

        String serialNum = DeviceIds.getSerialNumber(app);
        if (serialNum != null) {
            addExtraRow(inflater, "deviceId", serialNum);
        }

        List<String> imeis = DeviceIds.getImeis(app);
        // Number the IMEI rows only when there is more than one
        boolean numbered = imeis.size() > 1;

        for(int i = 0; i < imeis.size(); ++i) {
            // For example, two IMEIs give the titles IMEI1 and IMEI2, and a single one gives just
            // IMEI.
            String title = "IMEI" + (numbered ? i + 1 : "");
            String imei = imeis.get(i);
            addExtraRow(inflater, title, imei);
        }

        Long totalRam = RamInfo.getTotalRam(app);
        if (totalRam != null) {
            String ramText = SizeFormatter.formatSize(totalRam);
            addExtraRow(inflater, "RAM", ramText);
        }

        Long totalStorage = StorageInfo.getTotalStorage();
        if (totalStorage != null) {
            String storageText = SizeFormatter.formatCoarseSize(totalStorage);
            addExtraRow(inflater, "Flash", storageText);
        }

        // Shows ON when AccountUtil finds a Google account on the device, otherwise OFF.
        String frpText = AccountUtil.hasGoogleAccount(app) ? "ON" : "OFF";
        addExtraRow(inflater, "FRP", frpText);
    }

    private void addExtraRow(LayoutInflater inflater, String title, String value) {
        View view = inflater.inflate(R.layout.view_result_entry_extra, resultsContainer, false);
        ((TextView)view.findViewById(R.id.lbl_extras_title)).setText(title);
        ((TextView)view.findViewById(R.id.lbl_extras_value)).setText(value);
        resultsContainer.addView(view);
    }

    private void showWipeConfirm() {
        (new AlertDialog.Builder(this.getActivity()))
            .setTitle(this.getString(R.string.title_activity_wipe))
                .setMessage(this.getString(R.string.msg_wipe_confirm))
                    .setCancelable(true).setPositiveButton(android.R.string.yes, (dialog, which) -> performWipe(dialog, which))
                        .setNegativeButton(android.R.string.cancel, null)
                            .show();
    }

    private void updateWipeVisibility() {
        ActivityHost host = this.getActivityHost();
        // Finished: the reminder is hidden, and the wipe button appears only while the host is in
        // test. Not finished: the reminder is shown and wipe is hidden.
        if (host.isFinished()) {
            reminderView.setVisibility(View.GONE);
            wipeButton.setVisibility(host.isInTest() ? View.VISIBLE : View.GONE);
        } else {
            reminderView.setVisibility(View.VISIBLE);
            wipeButton.setVisibility(View.GONE);
        }

    }

    private void performWipe(DialogInterface dialog, int which) {
        // Confirming the wipe dialog only hides the host's bar.
        this.getActivityHost().hideBar();
    }

    private void onWipeClick(View v) {
        showWipeConfirm();
    }

    private void onResetClick(View v) {
        getActivityHost().reset();
    }

    private static void releaseKeepScreenOn(ActivityHost host) {
        host.setKeepScreenOn(false);
    }

    private static void onFinishClick(ActivityHost host, View v) {
        host.goBack();
    }

    private static void onHeaderClick(ActivityHost host, int index, View v) {
        host.showPage(index);
    }

    public static ResultsFragment newInstance() {
        return new ResultsFragment();
    }

    private void showCompleteToast() {
        FragmentActivity activity = this.getActivity();
        int padding = this.getResources().getDimensionPixelSize(R.dimen.toast_text_padding);
        TextView messageView = new TextView(activity);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.end_popup_text_size));
        messageView.setTextColor(this.getResources().getColor(android.R.color.white));
        messageView.setText(R.string.msg_tests_complete);
        messageView.setBackgroundResource(R.drawable.square_rounded_modal);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding, padding, padding);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(messageView);
        toast.show();
    }

    private void populateResults() {
        ActivityHost host = this.getActivityHost();
        // Called before reading results so that the host has completed the run before the list is
        // built.
        host.finishTests();
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Cleared because this runs on every activation, and rebuilding without it would duplicate
        // every row.
        this.resultsContainer.removeAllViews();
        App app = App.getInstance();
        Results results = app.getResults();
        Configuration configuration = app.getConfiguration();
        String[] pageTitles = this.getResources().getStringArray(R.array.page_titles);
        String[] pageOrder = configuration.getPageOrder();
        int headerIndex = 0;
        String[] pages = pageOrder;
        int pageCount = pageOrder.length;

        for(int i = 0; i < pageCount; ++i) {
            String area = pages[i];
            if (configuration.hasPage(area)) {
                int areaIndex;
                // Pages not in Results.sAreas get no header. areaIndex also indexes page_titles,
                // so that array must follow the order of sAreas.
                if (-1 != (areaIndex = Arrays.asList(Results.sAreas).indexOf(area))) {
                    List<String> areaTests = results.getAreaTests(area);
                    final ResultsListHeader header = (ResultsListHeader)inflater.inflate(R.layout.view_list_header, resultsContainer, false);
                    header.setTitle(pageTitles[areaIndex]);
                    boolean hasFailure = false;
                    Iterator<String> testIterator = areaTests.iterator();

                    while(testIterator.hasNext()) {
                        String testName = testIterator.next();
                        Result result;
                        // Tests with no result or a Missing result are left out. An area whose
                        // tests are all left out still gets a header, and its overall result is a
                        // pass.
                        if ((result = results.get(testName)) != null && eResult.Missing != result.value) {
                            header.addResult(inflater, results.getDisplayName(testName), result);
                            // A single Failed result marks the whole area failed. For example,
                            // Passed and Failed together give a failed header.
                            if (!hasFailure && eResult.Failed == result.value) {
                                hasFailure = true;
                            }
                        }
                    }

                    // headerIndex counts only the headers actually added, so the value captured
                    // here is this header's position in the list, and that is the index passed to
                    // showPage.
                    final int pageIndex = headerIndex;
                    header.findViewById(R.id.cnt_header).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ResultsFragment.onHeaderClick(host, pageIndex, v);
                        }
                    });
                    header.setOverallResult(!hasFailure);
                    header.setLayoutTransition(new LayoutTransition());
                    resultsContainer.addView(header);
                    headerIndex++;
                }
            }
        }

        View timeView = inflater.inflate(R.layout.view_results_testing_time, resultsContainer, false);
        ((TextView)timeView.findViewById(R.id.lbl_time)).setText(MiscUtils.formatDuration(results.getTestingTime(), false));
        resultsContainer.addView(timeView);
        this.addDeviceInfo(inflater, app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, null);
        this.resultsContainer = view.findViewById(R.id.controls);
        this.reminderView = view.findViewById(R.id.lbl_connect_reminder);
        this.wipeButton = view.findViewById(R.id.view_wipe_button);
        this.wipeButton.setOnClickListener(v -> ResultsFragment.this.onWipeClick(v));
        view.findViewById(R.id.btn_reset).setOnClickListener(v -> ResultsFragment.this.onResetClick(v));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        this.updateWipeVisibility();
    }

    @Override
    protected void onActivate() {
        final ActivityHost host = this.getActivityHost();
        host.setNextEnabled(true);
        host.setPrevEnabled(true);
        host.setSwipeEnabled(false);
        host.setTimeout(0);
        host.setTitleVisible(true);
        host.setBackEnabled(false);
        // The keep-screen-on flag is released half a second after activation, using a Handler on
        // the current thread's looper.
        Handler h = new Handler();
        h.postDelayed(() -> releaseKeepScreenOn(host), 500L);
        this.populateResults();
        // A locked host leaves the results page right away through goBack. Otherwise the host's
        // startTests runs, and the reminder label also becomes a way back.
        if (host.isLocked()) {
            host.goBack();
        } else {
            host.startTests();
            this.reminderView.setOnClickListener(view -> onFinishClick(host, view));
        }

        this.updateWipeVisibility();
        this.showCompleteToast();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResultEvent event) {
        this.updateWipeVisibility();
    }
}
