/*
 * Runs the shared flow of a camera check page. A subclass opens a camera in startItem, and each
 * capture ends in onCaptured, which hides the shutter and shows the retake, pass and fail
 * controls. The user's choice records a result on the current item and hands control back to the
 * host. When the item carries a flash item and a capture has finished, a yes/no dialog asks
 * whether the flash was seen and records that second result. The volatile flags are read from
 * camera callbacks and posted tasks, and prepareRun and beginCapture set them at the start and end
 * of a run.
 */
package camera.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import app.scanner.ScannerHost;
import app.scanner.ScannerLifecycle;
import camera.CameraDevice;
import camera.CameraTestItem;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainActivity;

/**
 * Base camera field with shared state, dialog handling, and control bindings.
 */
abstract class BaseTestPage implements ScannerLifecycle {
    /**
     * Supplies the activity, handler, toasts and frame sink; after a result is recorded, control
     * returns through host.start().
     */
    protected final ScannerHost host;
    private final View controls;
    private final View shutterButton;
    protected CameraDevice currentItem;
    /**
     * Set by the subclass while a picture is pending; beginCapture and prepareRun clear it.
     */
    protected volatile boolean captureInProgress;
    protected volatile boolean autoCapture;
    protected volatile boolean active;
    /**
     * True only after beginCapture, so the flash question is offered only once a capture has
     * completed.
     */
    private volatile boolean awaitingResult;
    /**
     * Open flash dialog, or null when none is showing; onKeyEvent uses this to decide whether it
     * consumes a key.
     */
    private AlertDialog dialog;

    BaseTestPage(View view, ScannerHost host) {
        this.host = host;
        controls = view.findViewById(R.id.cnt_controls);
        shutterButton = view.findViewById(R.id.btn_shutter);

        // Button wiring happens only when the layout has a control bar, so the retake, pass and
        // fail handlers run only in that case.
        if (controls != null) {
            controls.findViewById(R.id.bnt_retake).setOnClickListener(this::onRetakeClicked);
            View pass = controls.findViewById(R.id.bnt_pass);
            View fail = view.findViewById(R.id.bnt_fail);
            // Pass and fail share one listener, which tells them apart by view id.
            View.OnClickListener click = this::onPassFailClicked;
            pass.setOnClickListener(click);
            fail.setOnClickListener(click);
            view.findViewById(R.id.cnt_autofocus_hint).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the field as the dialog closes so that onKeyEvent no longer targets it, then resumes
     * the host.
     */
    private void onDialogPass(CameraTestItem item, DialogInterface dialog, int which) {
        item.setResult(eResult.Passed);
        this.dialog = null;
        host.start();
    }

    private void onDialogFail(CameraTestItem item, DialogInterface dialog, int which) {
        item.setResult(eResult.Failed);
        this.dialog = null;
        host.start();
    }

    /**
     * Restores the shutter and reopens the same item; the preview subclass's startItem resets the
     * run state through prepareRun.
     */
    private void onRetakeClicked(View view) {
        controls.setVisibility(View.GONE);
        shutterButton.setVisibility(View.VISIBLE);
        startItem(currentItem);
    }

    private void onPassFailClicked(View view) {
        int id = view.getId();
        // Any id other than the pass button counts as a failure.
        currentItem.setResult((R.id.bnt_pass == id)? eResult.Passed : eResult.Failed);
        controls.setVisibility(View.GONE);

        CameraTestItem item = currentItem.getFlashItem();
        // The flash question follows only a completed capture on an item that has a flash item;
        // otherwise the host resumes at once.
        if (awaitingResult && (null != item)) {
            showFlashDialog(item);
        } else {
            host.start();
        }
    }

    @Override
    public void start() {
        // Repeated calls do nothing until resume() clears the flag in the subclass.
        if (active) {
            return;
        }
        active = true;
        if (currentItem != null) {
            // host.stop runs on a later handler turn, after this call has returned.
            handler().post(host::stop);
        }
    }

    @Override
    public void pause() {
        // Runs resume() for its teardown steps, then hides the result controls.
        resume();
        if (controls != null) {
            controls.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAction(MainActivity.KeyPress key) {
        // Every key action, whatever the key, triggers a capture.
        takePicture();
    }

    @Override
    public boolean onKeyEvent(boolean positive) {
        // A positive key clicks yes and a negative key clicks no; with no dialog, false is
        // returned so the caller handles the key.
        if (dialog != null) {
            dialog.getButton(positive ? DialogInterface.BUTTON_POSITIVE
                    : DialogInterface.BUTTON_NEGATIVE).performClick();
            dialog = null;
            return true;
        }
        return false;
    }

    /**
     * Opens the item's camera and shows its preview.
     */
    public abstract void startItem(CameraDevice item);

    protected abstract void releaseCamera();

    protected abstract void takePicture();

    protected void onCaptured(byte[] frame) {
        // The camera is released on a later handler turn, not inside the callback that delivered
        // the frame.
        handler().post(this::releaseCamera);
        if (shutterButton != null) shutterButton.setVisibility(View.GONE);
        if (controls != null) controls.setVisibility(View.VISIBLE);
        host.onFrame(frame);
    }

    protected void showFlashDialog(CameraTestItem item) {
        // Non-cancelable, so it closes only through yes, no, a key routed by onKeyEvent, or
        // dismissDialog.
        dialog = new AlertDialog.Builder(host.getHostActivity())
                .setTitle(activity().getString(R.string.msg_seen_flash))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, (d, w) -> onDialogPass(item, d, w))
                .setNegativeButton(R.string.btn_no, (d, w) -> onDialogFail(item, d, w))
                .show();
    }

    protected void dismissDialog() {
        // Reads the field once before dismissing; closing this way records no result for the item.
        Dialog current = dialog;
        if (current != null) {
            current.dismiss();
            dialog = null;
        }
    }

    /**
     * Fails the current item, shows its title in a toast and returns to the host.
     */
    protected void markFailed() {
        currentItem.setResult(eResult.Failed);
        host.showToast(activity().getString(R.string.msg_camera_s_failed, currentItem.getTitle()));
        host.start();
    }

    protected Activity activity() {
        return host.getHostActivity();
    }

    protected Handler handler() {
        return host.getHandler();
    }

    /**
     * Marks a capture as finished, which enables the flash question and allows the next capture.
     */
    protected void beginCapture() {
        awaitingResult = true;
        captureInProgress = false;
    }

    /**
     * Resets per-item state; autoCapture copies the host's auto-advance setting so the preview can
     * take a picture without a tap.
     */
    protected void prepareRun() {
        awaitingResult = false;
        captureInProgress = false;
        autoCapture = host.isAutoAdvance();
        if (shutterButton != null) {
            shutterButton.setVisibility(View.VISIBLE);
        }
    }
}
