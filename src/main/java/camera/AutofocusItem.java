/*
 * An autofocus test that registers itself with the scanner page's ScannerPresenter as its result
 * handler; the presenter then reports either a result or decoded text.
 */
package camera;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.scanner.ScannerPresenter;
import app.testing.TestItem;

/**
 * The autofocus test: the barcode scanner has to read a code, which takes a focused picture.
 */
public class AutofocusItem extends TestItem {
    private final CameraDevice.CameraListener listener;

    public AutofocusItem(CameraDevice.CameraListener listener) {
        super(Results.Cameras, Results.GroupCameras, "Autofocus", App.getInstance().getString(R.string.test_autofocus));
        this.listener = listener;
    }

    @Override
    public void startTest() {
        listener.obtainController(ScannerPresenter.class).setResultHandler(this);
    }

    public void reportResult(eResult result) {
        setResult(result);
    }

    /**
     * Any decoded text passes.
     */
    public void reportText(String text) {
        // The text is not inspected, so any decoded string, even an empty one, passes.
        setResult(eResult.Passed);
    }
}
