package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.ui.tests.ResultsFragment;
import camera.test.Camera2Tests;
import camera.test.CameraPreviewPage;

/**
 * The Cameras page with the configurations of PIN 21010 (Camera and Autofocus) and 21012
 * (Autofocus), on cameras added to Robolectric's camera shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    /**
     * A camera of the legacy API, with the flash modes given.
     */
    private static void addCamera(int id, int facing, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).setSupportedFlashModes(flashModes);
        camera.release();
    }

    /**
     * The same camera as Camera2 reports it, at the FULL hardware level.
     */
    private static void addCamera2(int id, int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(String.valueOf(id), characteristics);
    }

    private static View view(MainScreen screen, int id) {
        return screen.page().getView().findViewById(id);
    }

    private static void click(MainScreen screen, int id) {
        view(screen, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static eResult result(MainScreen screen, String key) {
        return screen.app.getResults().get(key).value;
    }

    /**
     * The preview's surface appears.
     */
    private static void showSurface(MainScreen screen) {
        SurfaceView preview = (SurfaceView) view(screen, R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static Object controller(MainScreen screen) {
        return ReflectionHelpers.getField(screen.page(), "controller");
    }

    /**
     * Like MainScreen.waitFor, with the main looper's clock running too.
     */
    private static void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The scanner's decoder hands it a code.
     */
    private static void decode(MainScreen screen, String text) {
        DecoratedBarcodeView scanner = (DecoratedBarcodeView) view(screen, R.id.zxing_barcode_scanner);
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // The beep plays on the stand-in media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.EAN_13), null));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void takesAPictureWithEachCameraAndAsksForTheFlash() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, Camera.Parameters.FLASH_MODE_ON);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        try (MainScreen screen = MainScreen.open("21010", null)) {
            assertEquals("Back camera: tap the preview to take a picture", ShadowToast.getTextOfLatestToast());
            showSurface(screen);
            click(screen, R.id.preview);
            assertEquals(View.VISIBLE, view(screen, R.id.cnt_controls).getVisibility());
            click(screen, R.id.bnt_retake);
            assertEquals(View.GONE, view(screen, R.id.cnt_controls).getVisibility());
            assertEquals(View.VISIBLE, view(screen, R.id.btn_shutter).getVisibility());
            click(screen, R.id.preview);
            click(screen, R.id.bnt_pass);
            AlertDialog flash = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Did you see the flash?", shadowOf(flash).getTitle().toString());
            flash.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(eResult.Passed, result(screen, "BackCamera"));
            assertEquals(eResult.Failed, result(screen, "BackCameraFlash"));

            // No flash, no picture: no question.
            assertEquals("Front camera: tap the preview to take a picture", ShadowToast.getTextOfLatestToast());
            click(screen, R.id.bnt_fail);
            assertSame(flash, ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(eResult.Failed, result(screen, "FrontCamera"));
            assertEquals(View.VISIBLE, view(screen, R.id.zxing_barcode_scanner).getVisibility());
            assertEquals(View.GONE, view(screen, R.id.preview).getVisibility());
        }
    }

    @Test
    public void autofocusPassesOnAnyDecodedCodeAndTheButtonBarRerunsIt() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        try (MainScreen screen = MainScreen.open("21012", null)) {
            assertEquals(View.VISIBLE, view(screen, R.id.cnt_autofocus_hint).getVisibility());
            decode(screen, "4006381333931");
            TextView shown = ShadowToast.getLatestToast().getView().findViewById(R.id.lbl_barcode);
            assertEquals("4006381333931", shown.getText().toString());
            assertEquals(eResult.Passed, result(screen, "Autofocus"));
            // It moves on half a second after the scanner's camera closed.
            advanceUntil(() -> screen.page() instanceof ResultsFragment);

            // Back on the page the item shows its result: rerun it, and fail it.
            screen.activity.showPage(0);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, view(screen, R.id.cnt_passed).getVisibility());
            click(screen, R.id.btn_retry);
            assertEquals(View.GONE, view(screen, R.id.cnt_passed).getVisibility());
            click(screen, R.id.bnt_fail);
            assertEquals(eResult.Failed, result(screen, "Autofocus"));
            advanceUntil(() -> screen.page() instanceof ResultsFragment);

            screen.activity.showPage(0);
            ShadowLooper.idleMainLooper();
            click(screen, R.id.btn_continue);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test
    public void withoutACameraThePanelRecordsMissingOrFailed() throws Exception {
        try (MainScreen screen = MainScreen.open("21010", null)) {
            assertEquals(View.VISIBLE, view(screen, R.id.cb_no_cameras).getVisibility());
            click(screen, R.id.btn_missing_pass);
            assertEquals(eResult.Missing, result(screen, "Camera"));
            assertTrue(screen.page() instanceof ResultsFragment);
            screen.activity.showPage(0);
            ShadowLooper.idleMainLooper();
            click(screen, R.id.btn_missing_fail);
            assertEquals(eResult.Failed, result(screen, "Camera"));
        }
    }

    @Test
    public void autoCapturesOnTheFirstPreviewFrame() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        try (MainScreen screen = MainScreen.login("21010")) {
            screen.app.getConfiguration().getTest("Cameras", "Cameras", "Camera").options =
                    new org.json.JSONObject("{\"Auto\": true}");
            screen.launch(null);
            showSurface(screen);
            Camera camera = ReflectionHelpers.getField(controller(screen), "camera");
            shadowOf(camera).invokePreviewCallback(new byte[0]);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, view(screen, R.id.cnt_controls).getVisibility());
        }
    }

    @Test
    public void camera2DevicesRunOnTheCamera2PageUnlessTheApiOptionSaysOtherwise() throws Exception {
        for (int id = 0; id < 2; id++) {
            addCamera(id, Camera.CameraInfo.CAMERA_FACING_BACK);
            addCamera2(id, CameraCharacteristics.LENS_FACING_BACK, id == 0);
        }
        try (MainScreen screen = MainScreen.open("21010", null)) {
            assertTrue(controller(screen) instanceof Camera2Tests);
            assertEquals("Back camera 1: tap the preview to take a picture", ShadowToast.getTextOfLatestToast());
            assertEquals("Back camera 1 flash", screen.app.getResults().getDisplayName("BackCamera1Flash"));
            showSurface(screen);
            click(screen, R.id.bnt_pass);
            assertEquals(eResult.Passed, result(screen, "BackCamera1"));
            assertEquals("Back camera 2: tap the preview to take a picture", ShadowToast.getTextOfLatestToast());

            screen.close();
            screen.app.getConfiguration().getTest("Cameras", "Cameras", "Camera").options =
                    new org.json.JSONObject("{\"Api\": \"api1\"}");
            screen.launch(0);
            click(screen, R.id.btn_retry);
            assertTrue(controller(screen) instanceof CameraPreviewPage);
        }
    }
}
