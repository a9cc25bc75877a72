/*
 * Drives a continuous barcode scan in the given view. Each decode pauses the camera, beeps, and
 * posts the result to the handler, where the result is shown as a toast and passed to
 * resultHandler. A camera error or the fail button reports Failed instead. Every path ends in
 * stopScanning, which pauses at once if the camera is already closed. Otherwise it sets
 * stopRequested and lets the cameraClosed callback finish the pause. pauseScanning then restarts
 * the host after 500 ms. setResultHandler must be called before any result, error or fail click,
 * because those paths use resultHandler directly.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import camera.AutofocusItem;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainActivity;

import java.util.Arrays;
import java.util.List;

public class ScannerPresenter implements ScannerLifecycle {
    /**
     * Created without a Looper argument, so the constructor must run on a thread that has one.
     * Decoded results are posted here, and pause() clears it.
     */
    private final Handler handler;
    private final ScannerHost host;
    private final BeepManager feedback;

    private final DecoratedBarcodeView barcodeView;
    private final View hintView;
    /**
     * Set when a stop is asked while getBarcodeView().isCameraClosed() is false; the state
     * listener's cameraClosed() callback then completes the pause.
     */
    private boolean stopRequested = false;
    /**
     * Stops pauseScanning from scheduling a second resume, and makes zoom requests do nothing
     * while set.
     */
    private boolean scanPaused;

    private AutofocusItem resultHandler;
    /**
     * Created on the first pinch that reaches camera parameters with zoom support.
     */
    private ZoomHelper zoomHelper;

    public ScannerPresenter(View view, ScannerHost host) {
        this.host = host;

        view.findViewById( R.id.bnt_fail).setOnClickListener(
                this::onFailClick
        );

        FragmentActivity activity = host.getHostActivity();
        handler = new Handler();

        feedback = new BeepManager(activity);

        barcodeView = view.findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setVisibility(View.VISIBLE);

        hintView = view.findViewById(R.id.cnt_autofocus_hint);
        hintView.setVisibility(View.VISIBLE);

        // The library's own status text is hidden. The null check covers layouts that do not
        // contain it.
        View statusView = barcodeView.findViewById(R.id.zxing_status_view);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }

        final CameraPreview.StateListener stateListener = new CameraPreview.StateListener() {

            @Override
            public void previewSized() {

            }

            @Override
            public void cameraError(Exception e) {
                onScanError();
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraClosed() {
                // Finishes a stop that stopScanning deferred because the camera was still open.
                if (stopRequested) {
                    pauseScanning();
                }
            }
        };
        barcodeView.getBarcodeView().addStateListener(stateListener);
        final BarcodeCallback callback = new BarcodeCallback() {
            private void deliver(BarcodeResult r) {
                onScanResult(r);
            }

            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pausing inside the callback stops repeat decodes of the same code. The post runs
                // the result handling after the callback returns, so pause() can drop it through
                // removeCallbacksAndMessages.
                barcodeView.pause();
                feedback.playBeepSoundAndVibrate();
                handler.post(()->deliver(result));

            }

            @Override
            public void possibleResultPoints(List<ResultPoint> list) {

            }
        };

        barcodeView.decodeContinuous(callback);
        // Touches on the scanner go to pinch-zoom handling only.
        barcodeView.setOnTouchListener(new PinchZoomListener(activity));

        // Opens the camera right away; setResultHandler resumes it again.
        start();
    }

    private void resumeScanning() {
        // Runs 500 ms after pauseScanning, through the host's handler.
        host.setHostKeepScreenOn(true);
        host.start();
    }

    private void onFailClick(View view) {
        resultHandler.reportResult(eResult.Failed);
        stopScanning();
    }

    /**
     * onTouch always returns true, so the view consumes every touch event.
     */
    private class PinchZoomListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

        private final ScaleGestureDetector scaleDetector;

        public PinchZoomListener(Context ctx) {
            this.scaleDetector = new ScaleGestureDetector(ctx, this);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is relative to the previous event, so ZoomHelper multiplies it into a
            // running zoom.
            zoomBy(detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            scaleDetector.onTouchEvent(motionEvent);
            return true;
        }
    }

    /**
     * Runs inside changeCameraParameters on the current parameters. If zoom is unsupported, the
     * touch listener is removed so later pinches stop arriving. setZoom is called only when the
     * index changes.
     */
    private Camera.Parameters applyZoom(final float factor, Camera.Parameters parameters) {
        if (scanPaused) {
            return parameters;
        }
        if (!parameters.isZoomSupported()) {
            barcodeView.setOnTouchListener(null);
            return parameters;
        }
        if (zoomHelper == null) {
            zoomHelper = new ZoomHelper(parameters);
        }
        int zoomIndex = zoomHelper.zoomIndexFor(factor);
        if (parameters.getZoom() != zoomIndex) {
            parameters.setZoom(zoomIndex);
        }
        return parameters;
    }

    private void zoomBy(float factor) {
        if (scanPaused) {
            return;
        }
        barcodeView.getBarcodeView().changeCameraParameters(p -> applyZoom(factor, p));
    }

    /**
     * getZoomRatios reports percentages, where 100 means 1x, so multiplying by 0.01 gives plain
     * ratios. The binary search needs them in ascending order, which is why maxZoom is the last
     * entry.
     */
    private static class ZoomHelper {
        private final float maxZoom;
        private final float[] zoomRatios;
        private float currentZoom;

        public ZoomHelper(Camera.Parameters parameters) {
            List<Integer> ratios = parameters.getZoomRatios();
            this.zoomRatios = new float[ratios.size()];
            for (int i = 0; i < ratios.size(); i++) {
                zoomRatios[i] = ratios.get(i) * 0.01f;
            }
            this.currentZoom = 1f;
            maxZoom = zoomRatios[zoomRatios.length - 1];
        }


        /**
         * With ratios {1.0, 1.5, 2.0, 3.0} and a running zoom of 1.8, binarySearch returns -3.
         * That becomes 3, then 2, which picks the next larger ratio, 2.0. An exact 1.5 returns 1
         * directly. Values at or above 3.0 clamp to the last index, and values at or below 1.0
         * clamp to 0.
         */
        public int zoomIndexFor(float factor) {
            currentZoom *= factor;
            if (maxZoom <= currentZoom) {
                currentZoom = maxZoom;
                return zoomRatios.length - 1;
            } else if (currentZoom <= 1.0f) {
                currentZoom = 1f;
                return 0;
            }
            int result = Arrays.binarySearch(zoomRatios, currentZoom);
            if (result <= 0) {
                result = -result;
                --result;
            }
            return result;
        }

        /**
         * Only the running factor is reset, so the next pinch starts from 1x; the camera's current
         * zoom is left as it is.
         */
        public void reset() {
            currentZoom = 1f;
        }
    }

    private static void showResultToast(Activity context, String text) {
        // Inflates a custom layout so the decoded text shows as a long, vertically centered toast.
        View layout = context.getLayoutInflater().inflate(R.layout.view_barcode_result, null);
        TextView textView = layout.findViewById(R.id.lbl_barcode);
        textView.setText(text);

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void start() {
        barcodeView.resume();
    }

    @Override
    public void pause() {
        barcodeView.pause();
        // Drops any pending result delivery from this presenter's handler. The delayed resume from
        // pauseScanning sits on the host's handler and is not affected.
        handler.removeCallbacksAndMessages(null);

        barcodeView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
    }

    @Override
    public void onAction(MainActivity.KeyPress action) {

    }

    @Override
    public void resume() {
        // Blocks until the camera has closed and resets the running zoom; reopening is left to
        // start or setResultHandler.
        barcodeView.pauseAndWait();
        ZoomHelper zoomHelper = this.zoomHelper;
        if (zoomHelper != null) {
            zoomHelper.reset();
        }
    }

    @Override
    public boolean onKeyEvent(boolean positive) {
        // Returning false leaves every key event unconsumed.
        return false;
    }


    protected void pauseScanning() {
        if (scanPaused) {
            return;
        }
        // The flag is set before scheduling, so a second call, such as from cameraClosed after an
        // immediate pause, returns early.
        scanPaused = true;

        host.setHostKeepScreenOn(false);
        Runnable run = () -> {
            resumeScanning();
        };

        host.getHandler().postDelayed(run, 500);
    }

    protected void stopScanning() {
        // If isCameraClosed() is true, pause now; otherwise defer the pause to the state listener through
        // stopRequested. barcodeView.pause() runs in both cases.
        if (barcodeView.getBarcodeView().isCameraClosed()) {
            pauseScanning();
        } else {
            stopRequested = true;
        }
        barcodeView.pause();
    }

    protected void onScanError() {
        resultHandler.reportResult(eResult.Failed);
        stopScanning();
    }

    /**
     * Runs on the handler after barcodeResult has already paused the camera.
     */
    protected void onScanResult(BarcodeResult result) {
        showResultToast(host.getHostActivity(), result.getText());
        resultHandler.reportText(result.getText());
        stopScanning();
    }

    public void setResultHandler(AutofocusItem resultHandler) {
        this.resultHandler = resultHandler;
        // Resumes the camera so decoding restarts now that results have a receiver.
        barcodeView.resume();
    }
}
