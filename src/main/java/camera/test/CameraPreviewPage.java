/*
 * Implements the camera check page on the android.hardware.Camera API, plus a static helper that
 * turns the device's cameras into CameraDevice entries. startItem opens the chosen camera, sets
 * flash, focus, orientation and preview size, and starts the preview if the surface already
 * exists. The SurfaceHolder callbacks track surfaceReady and stop or restart the preview as the
 * surface comes and goes. A tap, a key or, in auto mode, the first preview frame all capture
 * through takePicture, and onPictureTaken hands the JPEG to the base class. releaseCamera frees
 * the camera before a new item opens, after a capture and on resume.
 */
package camera.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obdadex.nsystest.provision.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.AppLog;
import app.scanner.ScannerHost;
import app.sysinfo.CameraHelper;
import camera.CameraDevice;

/**
 * Camera preview field
 */
public class CameraPreviewPage extends BaseTestPage implements SurfaceHolder.Callback, Camera.PictureCallback {
    private final SurfaceHolder surfaceHolder;
    private final SurfaceView surfaceView;
    /**
     * Built once from the method reference and reused for each one-shot request.
     */
    private final Camera.PreviewCallback previewCallback = this::onPreviewFrame;
    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; gates preview start, canvas clearing and
     * takePicture.
     */
    private volatile boolean surfaceReady;

    public CameraPreviewPage(View view, ScannerHost host) {
        super(view, host);
        surfaceView = view.findViewById(R.id.preview);
        surfaceView.setOnClickListener(this::onPreviewClicked);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffer type is what camera preview needed on old platform versions; later
        // versions set it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Starting active lets the first resume() call perform its teardown.
        active = true;
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * With single set, the item gets the bare prefix and label; otherwise index is pre-incremented
     * and appended, so two rear cameras become BackCamera1 and BackCamera2 with labels ending in "
     * 1" and " 2". Returns the updated index for the caller's next call.
     */
    private static int addCameraItem(List<CameraDevice> items, CameraDevice.CameraListener parent,
            boolean single, int index, int camId, String prefix, int nameResId, Context ctx) {
        CameraDevice item = single ?
                createItem(parent, camId, prefix, ctx.getString(nameResId)) :
                createItem(parent, camId, prefix + (++index), ctx.getString(nameResId) + " " + index);
        items.add(item);
        return index;
    }

    private void clearSurface() {
        if (surfaceHolder == null) return;
        // Locking a canvas needs a live surface, so nothing is drawn before surfaceCreated or
        // after surfaceDestroyed.
        if (!surfaceReady) return;
        Canvas canvas = surfaceHolder.lockCanvas(null);
        if (canvas != null) {
            // CLEAR mode wipes the last preview frame to transparent.
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Combines the display rotation with the sensor's mounting angle. Example: a back camera at 90
     * with ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front camera at 270 with ROTATION_0
     * gives 270, then (360 - 270) % 360 = 90.
     */
    private void setCameraOrientation(int cameraId, Camera camera) {
        Activity activity = host.getHostActivity();
        // Without an activity there is no display rotation to read, so the orientation is left
        // unchanged.
        if (activity == null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default:
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative before the modulo when degrees exceeds the
            // sensor angle.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Auto capture fires once: the flag is cleared before posting, so later frames queue no more
     * pictures, and takePicture runs on the handler rather than inside the preview callback.
     */
    private void onPreviewFrame(byte[] data, Camera camera) {
        if (!autoCapture) {
            return;
        }
        autoCapture = false;
        handler().post(this::takePicture);
    }

    private static CameraDevice createItem(CameraDevice.CameraListener parent, int id, String name, String label) {
        return new CameraDevice(parent, name, id, label);
    }

    /**
     * Works in two passes. The first records each camera's facing in id order and counts front and
     * rear cameras; the second names them, numbering only facings that occur more than once.
     * Example: ids 0 back, 1 front and 2 back give BackCamera1, FrontCamera and BackCamera2.
     * Cameras with another facing are named by their id but labeled by a zero-based counter.
     */
    public static void addCameraItems(List<CameraDevice> outItems, CameraDevice.CameraListener parent, Context ctx) {
        int cameraCount = Camera.getNumberOfCameras();
        // With no cameras, outItems is left untouched.
        if (cameraCount == 0) return;

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // LinkedHashMap keeps insertion order, so items come out in camera id order.
        Map<Integer, Integer> facings = new LinkedHashMap<>();
        int frontCount = 0;
        int rearCount = 0;

        for (int camId = 0; cameraCount != camId; ++camId) {
            Camera.getCameraInfo(camId, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // further front cameras are left out of the list
                if (frontCount > 0 && CameraHelper.singleFrontCameraOnly()) {
                    continue;
                }
                frontCount++;
            } else if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rearCount++;
            }
            // Skipped front cameras never reach the map, so frontCount matches the number of front
            // items the second pass adds.
            facings.put(camId, camInfo.facing);
        }

        int frontIdx = 0;
        int rearIdx = 0;
        int otherIdx = 0;

        for (Map.Entry<Integer, Integer> entry : facings.entrySet()) {
            int camId = entry.getKey();
            int facing = entry.getValue();
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // 1 == frontCount picks the unnumbered form for a lone front camera.
                frontIdx = addCameraItem(outItems, parent, 1 == frontCount, frontIdx, camId, "FrontCamera", R.string.test_camera_front, ctx);
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                rearIdx = addCameraItem(outItems, parent, 1 == rearCount, rearIdx, camId, "BackCamera", R.string.test_camera_back, ctx);
            } else {
                CameraDevice item = createItem(parent, camId, "Camera#" + camId, ctx.getString(R.string.test_camera_d, otherIdx));
                otherIdx++;
                outItems.add(item);
            }
        }
    }

    private void onPreviewClicked(View view) {
        takePicture();
    }

    @Override
    public void pause() {
        super.pause();
        // Hides the preview and detaches this page from the holder, so no further surface events
        // arrive.
        surfaceView.setVisibility(View.GONE);
        surfaceHolder.removeCallback(this);
    }

    @Override
    public void startItem(CameraDevice item) {
        // Any camera held for a previous item is freed first, so at most one camera is open.
        releaseCamera();
        currentItem = item;
        prepareRun();
        int camIndex = item.getCameraId();

        try {
            camera = Camera.open(camIndex);
            Camera.Parameters params = camera.getParameters();
            params.setPictureFormat(ImageFormat.JPEG);

            List<String> flashModes = params.getSupportedFlashModes();
            // Arrays.asList gives a fixed-size list that Collections.reverse can still reorder in
            // place; the order decides which mode is tried first.
            List<String> flashSequence = Arrays.asList(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
            boolean torchPreferred = CameraHelper.isTorchPreferred(camIndex);
            if (torchPreferred) { // swap ON & TORCH
                Collections.reverse(flashSequence);
            }

            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            boolean flashEnabled = false;
            // Null means no flash modes are reported; flashEnabled stays false and no flash item is
            // created.
            if (flashModes != null) {
                // The first supported mode in the sequence wins: ON before TORCH by default, or
                // the reverse when the device prefers torch.
                for (String mode : flashSequence) {
                    if (flashModes.contains(mode)) {
                        flashEnabled = true;
                        params.setFlashMode(mode);
                        break;
                    }
                }
            }

            if (flashEnabled) {
                // The host is asked for a flash item only when a flash mode was actually set.
                host.createFlashItem(item);
            }

            setCameraOrientation(camIndex, camera);
            // Takes the first size the camera lists, without matching it to the view.
            Camera.Size size = params.getSupportedPreviewSizes().get(0);
            params.setPreviewSize(size.width, size.height);

            camera.setParameters(params);

            // If the surface isn't ready yet, the surface callbacks attach the display and start
            // the preview once it exists.
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            }

            host.showToast(activity().getString(R.string.msg_camera_s_hint, item.getTitle()));

            // One-shot callback: only the next preview frame is delivered, and that frame triggers
            // the auto capture.
            if (autoCapture) {
                camera.setOneShotPreviewCallback(previewCallback);
            }
        } catch (Exception ex) {
            AppLog.d("CameraTest", "Failed to open camera: " + ex.getMessage());
            handler().post(this::markFailed);
        }
    }

    @Override
    public void resume() {
        // The teardown runs once per activation; start() in the base class sets the flag again.
        if (!active) {
            return;
        }
        active = false;
        releaseCamera();
        clearSurface();
        dismissDialog();
    }

    @Override
    public void onPictureTaken(byte[] frame, Camera unused) {
        beginCapture();
        onCaptured(frame);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // There is nothing to restart without an open camera and a surface.
        if ((camera == null) || (surfaceHolder.getSurface() == null)) {
            return;
        }

        // The preview is stopped before being reattached; a failure here is ignored so the restart
        // below still runs.
        try {
            camera.stopPreview();
        } catch (Exception ex) {
            // ignore
        }

        try {
            // Orientation is recomputed because the display rotation is read afresh on each
            // surface change.
            setCameraOrientation(currentItem.getCameraId(), camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.d("CameraTest", "Error starting camera preview: " + ex.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With a camera already open, the preview restarts; the display itself is attached in
        // surfaceChanged, which follows creation.
        surfaceReady = true;
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Stops the preview before the surface goes away; the camera itself stays open.
            camera.stopPreview();
        }
        surfaceReady = false;
    }

    @Override
    protected void releaseCamera() {
        // The null check makes repeated calls harmless, since resume, startItem and the task
        // posted after a capture all call it.
        if (camera != null) {
            try {
                camera.stopPreview();
                // Detaches the display before release; an IOException is only printed, so release
                // still happens.
                camera.setPreviewDisplay(null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void takePicture() {
        // Any manual capture also cancels a pending auto capture.
        autoCapture = false;
        // A picture is taken only when the page is active, the surface is ready, a camera is open
        // and no capture is pending; captureInProgress stays set until beginCapture or prepareRun
        // clears it.
        if (active && surfaceReady && (null != camera) && !captureInProgress) {
            captureInProgress = true;
            camera.takePicture(null, null, this);
        }
    }
}
