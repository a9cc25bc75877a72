/*
 * Names each flash item after its camera: a camera keyed BackCamera gives the key BackCameraFlash,
 * and the title is built from the camera's title.
 */
package camera;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.provision.R;

import app.testing.TestItem;

/**
 * The flash test of a camera: the photo page asks whether the flash was seen.
 */
public class CameraTestItem extends TestItem {

    public CameraTestItem(FragmentActivity activity, CameraDevice camera) {
        super(Results.Cameras, Results.GroupCameras, camera.getKey() + "Flash",
                activity.getString(R.string.test_camera_s_flash, camera.getTitle()));
    }
}
