/*
 * Runs a Camera2 photo test on a SurfaceView. startItem opens the camera on the page's handler,
 * and startPreview, reached from both onOpened and surfaceCreated, builds a capture session once
 * both the device and the surface exist. A repeating preview request feeds previewCallback, which
 * can trigger takePicture on the first frame, and a tap on the preview triggers it too.
 * takePicture sends one still request to the same surface and reports through beginCapture and
 * onCaptured. Every failure path ends in markFailed, and releaseCamera closes the session before
 * the device, so each item starts with no camera open.
 */
package camera.test;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obdadex.nsystest.provision.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.scanner.ScannerHost;
import camera.CameraDevice;
import logging.AppLog;

/**
 * Camera2 photo test: the steps of CameraPreviewPage on the android.hardware.camera2 API. The
 * picture is a still capture shown on the preview, with the flash fired, or with the torch lit
 * through the preview when torch is set or the camera faces the front.
 */
public class Camera2Tests extends BaseTestPage implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private final SurfaceHolder surfaceHolder;
    private final CameraManager manager;
    private final boolean torch;
    /**
     * Chosen per item in startItem; when true the preview runs in torch mode and the still capture
     * skips the always-flash exposure mode.
     */
    private boolean torchOn;
    /**
     * Set only in onOpened and cleared in releaseCamera; startPreview and onConfigured read null
     * as no open device.
     */
    private android.hardware.camera2.CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * Written by the surface callbacks and read by startPreview; volatile so its value is read
     * fresh wherever startPreview runs.
     */
    private volatile boolean surfaceReady;

    /**
     * Like the legacy page's one-shot preview callback: only the first frame after a start with
     * auto capture takes the picture.
     */
    private final CameraCaptureSession.CaptureCallback previewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            // The flag is cleared here, before the post, so frames that complete while takePicture
            // waits on the handler do not post it again.
            if (!autoCapture) {
                return;
            }
            autoCapture = false;
            handler().post(Camera2Tests.this::takePicture);
        }
    };

    /**
     * The constructor registers for surface callbacks and marks the page active at once, so a
     * surface created before any camera opens only records surfaceReady until onOpened arrives.
     */
    public Camera2Tests(View view, ScannerHost host, boolean torch) {
        super(view, host);
        this.torch = torch;
        manager = (CameraManager) host.getHostActivity().getSystemService(Context.CAMERA_SERVICE);
        surfaceView = view.findViewById(R.id.preview);
        surfaceView.setOnClickListener(v -> takePicture());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        active = true;
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the items as CameraPreviewPage does, from the Camera2 camera list: FrontCamera and
     * BackCamera, numbered from 1 when there are several of a kind, and Camera#id for the others.
     */
    public static void addCameraItems(List<CameraDevice> outItems, CameraDevice.CameraListener parent, Context ctx) {
        CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // A first pass counts front and back cameras so the second pass knows whether to number
        // them; the LinkedHashMap keeps the ids in the order the manager lists them.
        Map<Integer, Integer> facings = new LinkedHashMap<>();
        int frontCount = 0;
        int rearCount = 0;
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCount++;
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    rearCount++;
                }
                facings.put(Integer.parseInt(id), facing);
            }
        } catch (CameraAccessException ex) {
            // When listing fails nothing has been added to outItems yet, so the page gets no
            // Camera2 items at all.
            AppLog.d("CameraTest", "Failed to list cameras: " + ex.getMessage());
            return;
        }

        int frontIdx = 0;
        int rearIdx = 0;
        int otherIdx = 0;
        // Example: ids 0 back, 1 front, 2 front and 3 with another facing give BackCamera,
        // FrontCamera1, FrontCamera2 and Camera#3. The front labels end in " 1" and " 2", and only
        // the last item uses test_camera_d, with index 0.
        for (Map.Entry<Integer, Integer> entry : facings.entrySet()) {
            int camId = entry.getKey();
            String name;
            String label;
            if (entry.getValue() == CameraCharacteristics.LENS_FACING_FRONT) {
                name = frontCount == 1 ? "FrontCamera" : "FrontCamera" + (++frontIdx);
                label = ctx.getString(R.string.test_camera_front) + (frontCount == 1 ? "" : " " + frontIdx);
            } else if (entry.getValue() == CameraCharacteristics.LENS_FACING_BACK) {
                name = rearCount == 1 ? "BackCamera" : "BackCamera" + (++rearIdx);
                label = ctx.getString(R.string.test_camera_back) + (rearCount == 1 ? "" : " " + rearIdx);
            } else {
                name = "Camera#" + camId;
                // otherIdx counts from 0 apart from the camera id, so the label number can differ
                // from the number in the name.
                label = ctx.getString(R.string.test_camera_d, otherIdx++);
            }
            outItems.add(new CameraDevice(parent, name, camId, label, true));
        }
    }

    @Override
    public void pause() {
        super.pause();
        surfaceView.setVisibility(View.GONE);
        surfaceHolder.removeCallback(this);
    }

    @Override
    public void startItem(CameraDevice item) {
        // The previous camera is released before another is opened on retake or item switch.
        releaseCamera();
        currentItem = item;
        prepareRun();
        String id = String.valueOf(item.getCameraId());

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            // Like CameraHelper.isTorchPreferred: a front camera lights its scene with the torch.
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Example: with torch false, a back camera gets torchOn false and so fires the flash
            // on the still capture, while a front camera always uses the torch.
            torchOn = torch || facing == CameraCharacteristics.LENS_FACING_FRONT;
            // Only a true value adds a flash item; a missing key counts as no flash.
            if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                host.createFlashItem(item);
            }
            // The device callbacks run on handler(), the same handler that runs takePicture from
            // the preview callback and the posted failures.
            manager.openCamera(id, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(android.hardware.camera2.CameraDevice device) {
                    // The page may have been stopped while the camera opened.
                    if (!active) {
                        device.close();
                        return;
                    }
                    camera = device;
                    startPreview();
                }

                @Override
                public void onDisconnected(android.hardware.camera2.CameraDevice device) {
                    // A disconnect closes the device but does not fail the item.
                    device.close();
                }

                @Override
                public void onError(android.hardware.camera2.CameraDevice device, int error) {
                    AppLog.d("CameraTest", "Camera error " + error);
                    device.close();
                    markFailed();
                }
            }, handler());
            // The hint toast is shown as soon as openCamera returns, before the device has opened.
            host.showToast(activity().getString(R.string.msg_camera_s_hint, item.getTitle()));
        } catch (Exception ex) {
            AppLog.d("CameraTest", "Failed to open camera: " + ex.getMessage());
            // Posting the failure runs markFailed later on the handler, like the failures reported
            // by the camera callbacks.
            handler().post(this::markFailed);
        }
    }

    /**
     * Runs once both the camera and the surface are there, whichever comes last.
     */
    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        // The surface is read once and captured for onConfigured, so the session and its preview
        // request use the same surface.
        final Surface surface = surfaceHolder.getSurface();
        try {
            // The session has this single output, so the still capture in takePicture can only
            // target the preview surface.
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // The camera may have been released while the session was configured.
                    if (camera == null) {
                        return;
                    }
                    session = s;
                    try {
                        CaptureRequest.Builder preview = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        preview.addTarget(surface);
                        if (torchOn) {
                            // With torchOn the flash stays lit as a torch while the preview runs.
                            preview.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        }
                        // previewCallback hears of every preview frame but acts only while
                        // autoCapture is set.
                        s.setRepeatingRequest(preview.build(), previewCallback, handler());
                    } catch (CameraAccessException ex) {
                        markFailed();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    // A failure to configure ends the item as failed; nothing here retries it.
                    markFailed();
                }
            }, handler());
        } catch (CameraAccessException ex) {
            markFailed();
        }
    }

    @Override
    public void resume() {
        // Repeated stop calls do nothing until the page is resumed.
        if (!active) {
            return;
        }
        // Clearing active also makes a camera that opens later close itself in onOpened, and it
        // stops takePicture from capturing.
        active = false;
        releaseCamera();
        dismissDialog();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera is already open this starts the session; otherwise onOpened will.
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes a later startPreview wait for the next surfaceCreated; a session
        // that is already open is left as it is.
        surfaceReady = false;
    }

    @Override
    protected void releaseCamera() {
        // The session is closed before its device, and both fields are nulled, so a repeated call
        // does nothing and onConfigured can see the release.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }

    @Override
    protected void takePicture() {
        // Clearing autoCapture keeps a later preview frame from starting a second capture.
        autoCapture = false;
        // The checks drop calls made after a stop, before a session exists or while a capture is
        // pending; captureInProgress is set before the request is sent, so taps in that time are
        // ignored.
        if (active && (null != session) && !captureInProgress) {
            captureInProgress = true;
            try {
                CaptureRequest.Builder still = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                still.addTarget(surfaceHolder.getSurface());
                if (!torchOn) {
                    // Without the torch the still request asks auto exposure to fire the flash for
                    // this capture.
                    still.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                }
                session.capture(still.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
                        // The picture is on the preview; no frame data is kept.
                        beginCapture();
                        onCaptured(null);
                    }
                }, handler());
            } catch (CameraAccessException ex) {
                markFailed();
            }
        }
    }
}
