/*
 * NFC row that passes on the first NfcEvent posted on the default EventBus. start registers with
 * the bus and turns on foreground dispatch to the page's activity if that activity is already
 * resumed. While the test is started, resume and pause turn dispatch on and off. stop disables
 * dispatch and unregisters. The started flag keeps bus registration to one, however many times
 * start is called.
 */
package app.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.obdadex.nsystest.provision.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.testing.SensorTestCase;
import events.NfcEvent;

/**
 * Passes when a tag is discovered. While the test runs, tags are dispatched to the page's
 * activity, which posts an NfcEvent for each.
 */
public class NfcTest extends SensorTestCase {
    private final FragmentActivity activity;
    private final NfcAdapter adapter;
    private boolean started;

    private NfcTest(FragmentActivity activity, NfcAdapter adapter) {
        super("Buttons", "Sensors", "NFC", activity, R.drawable.ic_nfc, activity.getString(R.string.test_nfc));
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Null when the device has no NFC.
     */
    public static NfcTest createIfSupported(FragmentActivity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // A null default adapter means the device has no NFC, so no test is created.
        return adapter == null ? null : new NfcTest(activity, adapter);
    }

    @Override
    public boolean start() {
        super.start();
        if (!started) {
            EventBus.getDefault().register(this);
            started = true;
            // Otherwise the activity's coming resume turns it on.
            if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                enableDispatch();
            }
        }
        return true;
    }

    @Override
    public void stop() {
        super.stop();
        if (started) {
            // pause runs while started is still true, so dispatch is switched off before the flag
            // clears.
            pause();
            EventBus.getDefault().unregister(this);
            started = false;
        }
    }

    /**
     * Foreground dispatch holds only while the activity is resumed.
     */
    private void enableDispatch() {
        // SINGLE_TOP delivers the tag intent to the running activity instead of creating a new
        // instance of it.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE lets the system add the tag extras to the intent. The null filters and tech
        // lists ask for every tag.
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
    }

    @Override
    public void resume() {
        super.resume();
        if (started) {
            enableDispatch();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (started) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    @Subscribe
    public void onEvent(NfcEvent event) {
        // Any event passes the test; the tag itself is never examined.
        setPassed(true);
    }
}
