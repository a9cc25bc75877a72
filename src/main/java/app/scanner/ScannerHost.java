/*
 * Defines the calls a screen hosting a scanner provides. ScannerPresenter uses its activity, its
 * handler, start and keep-screen-on.
 */
package app.scanner;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import camera.CameraDevice;
import camera.CameraTestItem;

public interface ScannerHost {
    FragmentActivity getHostActivity();

    CameraTestItem createFlashItem(CameraDevice camera);

    Handler getHandler();

    void stop();
    void start();

    boolean isAutoAdvance();

    void onFrame(byte[] data);

    void showToast(String content);

    void setHostKeepScreenOn(boolean set);
}
