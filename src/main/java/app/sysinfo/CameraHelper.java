/*
 * Static queries about the device's cameras, mostly through the Camera2 CameraManager. isAvailable
 * and supportsCamera2 turn a CameraAccessException into false. The App instance supplies the
 * Context for the methods that take no argument. singleFrontCameraOnly is simply the negation of
 * supportsCamera2. isTorchPreferred reads a camera's facing through the older Camera API, by that
 * API's index.
 */
package app.sysinfo;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.obdadex.nsystest.App;

/**
 * What the device's cameras offer, as the camera, proximity and audio tests ask it.
 */
public final class CameraHelper {

    /**
     * The constructor is private, so the class cannot be instantiated; every method is static.
     */
    private CameraHelper() {
    }

    /**
     * True when the camera service lists at least one camera.
     */
    public static boolean isAvailable(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            return manager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public static boolean hasCamera() {
        return isAvailable(App.getInstance());
    }

    /**
     * True when every camera runs on a full Camera2 implementation rather than the legacy one.
     */
    public static boolean supportsCamera2() {
        try {
            CameraManager manager = (CameraManager) App.getInstance().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                // Every camera is checked, and a single legacy camera is enough to return false.
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    return false;
            }
            // An empty id list gives false, even though no camera turned out to be legacy.
            return ids.length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /**
     * On the legacy camera API, further front cameras are views of the same sensor.
     */
    public static boolean singleFrontCameraOnly() {
        // So a device with no cameras, or with any legacy camera, counts as having one front
        // camera only.
        return !supportsCamera2();
    }

    /**
     * A front camera lights its scene with the torch rather than a flash.
     */
    public static boolean isTorchPreferred(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // cameraId uses the Camera API's numbering, which runs from 0 to getNumberOfCameras()
        // minus 1.
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
