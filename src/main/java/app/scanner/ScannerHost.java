package app.scanner;

import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import app.tests.Decoder;
import app.tests.DecoderConfig;

/**
 * Screen-side services a scanner panel may call.
 */
public interface ScannerHost {
    FragmentActivity getFragment();

    Decoder createDecoder(DecoderConfig reader);

    Handler getHandler();

    void stop();
    void start();

    boolean isActive2();

    void onFrame(byte[] data);

    void showToast(String content);
}
