/*
 * One camera's photo test item, holding the camera id and, once a page sets it, its flash item.
 * startTest picks the page controller by the camera2 flag and hands itself to it; the listener
 * supplies that controller.
 */
package camera;

import com.obdadex.nsystest.model.Results;

import app.scanner.ScannerLifecycle;
import app.testing.TestItem;
import camera.test.Camera2Tests;
import camera.test.CameraPreviewPage;

/**
 * The photo test of one camera. It runs on the camera page's controller: Camera2Tests for items
 * built from the Camera2 API, CameraPreviewPage for the others. A camera with a flash gets a flash
 * item.
 */
public class CameraDevice extends TestItem {

    /**
     * The page that runs the camera items.
     */
    public interface CameraListener {
        void post(Runnable r);

        <T extends ScannerLifecycle> T obtainController(Class<T> type);
    }

    private final CameraListener listener;
    /**
     * For Camera2 items this is the id from getCameraIdList parsed as an int; Camera2Tests turns
     * it back into a string to open the camera.
     */
    private final int cameraId;
    private final boolean camera2;
    private CameraTestItem flashItem;

    public CameraDevice(CameraListener listener, String name, int cameraId, String title) {
        // The short constructor leaves camera2 false, so items built with it run on
        // CameraPreviewPage.
        this(listener, name, cameraId, title, false);
    }

    public CameraDevice(CameraListener listener, String name, int cameraId, String title, boolean camera2) {
        super(Results.Cameras, Results.GroupCameras, name, title);
        this.listener = listener;
        this.cameraId = cameraId;
        this.camera2 = camera2;
    }

    public int getCameraId() {
        return cameraId;
    }

    public CameraTestItem getFlashItem() {
        return flashItem;
    }

    /**
     * Stays null until a page sets it, so getFlashItem returns null for a camera without a flash
     * item.
     */
    public void setFlashItem(CameraTestItem flashItem) {
        this.flashItem = flashItem;
    }

    @Override
    public void startTest() {
        if (camera2) {
            listener.obtainController(Camera2Tests.class).startItem(this);
        } else {
            listener.obtainController(CameraPreviewPage.class).startItem(this);
        }
    }
}
