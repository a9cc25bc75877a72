/*
 * Combines hardware checks into one list: proximity, NFC, wireless charging, physical buttons and
 * fingerprint. onHostReady builds the list from the configuration's "Buttons" page and from what
 * the device supports. onCreateView adds a row per item, and onStartTests starts them all. Key
 * presses and releases go only to the button tests; every item reports changes through
 * onTestChanged, which asks the host whether the page is done. Deactivation stops the tests.
 */
package app.ui.tests;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.List;

import app.buttons.BixbyButtonTest;
import app.buttons.ButtonTest;
import app.buttons.HomeButtonTest;
import app.buttons.KeyButtonTest;
import app.buttons.PowerButtonTest;
import app.buttons.RecentsButtonTest;
import app.test.battery.WirelessChargeTest;
import app.fingerprint.AndroidFingerprintTest;
import app.fingerprint.SamsungFingerprintTest;
import app.nfc.NfcTest;
import app.sensors.ExtendedProximityTest;
import app.sensors.ProximityTest;
import app.testing.SensorTestCase;
import app.testing.TestItem;
import app.sysinfo.CameraHelper;

public class ButtonsFragment extends BaseTestFragment implements TestItem.Listener {

    /**
     * All items in display order; the button tests appear here too, after the sensor items.
     */
    private final List<SensorTestCase> items = new ArrayList<>();
    /**
     * Subset of the items that receives key events.
     */
    private final List<ButtonTest> buttonItems = new ArrayList<>();

    public static ButtonsFragment newInstance() {
        return new ButtonsFragment();
    }


    @Override
    public List<TestItem> getTests() {
        // Returns a new list on each call, so changes made by callers leave items untouched.
        return new ArrayList<>(items);
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_buttons;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_buttons;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStartTests() {
        BaseTestFragment2.ActivityHost host = getActivityHost();
        host.setNextEnabled(true);
        host.setPrevEnabled(true);
        host.setKeepScreenOn(true);
        host.setSwipeEnabled(false);
        host.setTimeout(120);
        host.setTitleVisible(true);
        host.setBackEnabled(false);
        startTests();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_list, null);
        LinearLayout bar = view.findViewById(R.id.controls);
        // Only items added by onHostReady before the view is created get a row.
        for (SensorTestCase test : items) {
            test.addTo(bar, inflater);
        }
        return view;
    }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost host) {
        super.onHostReady(host);

        FragmentActivity activity = getActivity();
        Configuration config = getConfiguration();
        if (config.hasTest("Buttons", "Sensors", "Proximity")) {
            // The extended proximity variant needs API 21 or later and an available camera;
            // otherwise the plain one is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && CameraHelper.isAvailable(activity))
                items.add(new ExtendedProximityTest(activity));
            else
                items.add(new ProximityTest(activity));

        }

        if (config.hasTest("Buttons", "Sensors", "NFC")) {
            // createIfSupported returns null when the device lacks support, and then no NFC item
            // is added.
            SensorTestCase nfcAdapterTestCase = NfcTest.createIfSupported(activity);
            if (nfcAdapterTestCase != null) {
                items.add(nfcAdapterTestCase);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (config.hasTest("Buttons", "Sensors", "QI"))
                items.add(new WirelessChargeTest(activity));
        }

        // Button tests are added to buttonItems in this fixed order, which is also the order in
        // which key events are offered to them.
        Configuration.Page buttonPage = config.getPage("Buttons");
        if (buttonPage.hasGroup("Buttons")) {
            Configuration.Group group = buttonPage.getGroup("Buttons");
            if (group.hasTest("VolumeUp")) {
                buttonItems.add(new KeyButtonTest("VolumeUp", activity, KeyEvent.KEYCODE_VOLUME_UP, R.drawable.ic_volup, getString(R.string.test_btn_vol_up)));
            }
            if (group.hasTest("VolumeDown")) {
                buttonItems.add(new KeyButtonTest("VolumeDown", activity, KeyEvent.KEYCODE_VOLUME_DOWN, R.drawable.ic_voldown, getString(R.string.test_btn_vol_down)));
            }
            if (group.hasTest("Back")) {
                buttonItems.add(new KeyButtonTest("Back", activity, KeyEvent.KEYCODE_BACK, R.drawable.ic_btn_back, getString(R.string.test_btn_back)));
            }
            if (group.hasTest("PowerBtn")) {
                buttonItems.add(new PowerButtonTest(activity));
            }
            if (group.hasTest("HomeBtn")) {
                buttonItems.add(new HomeButtonTest(activity));
            }
            if (group.hasTest("MenuRecentBtn")) {
                buttonItems.add(new RecentsButtonTest(activity));
            }
            if (group.hasTest("BixbyBtn")) {
                BixbyButtonTest.addIfSupported(activity, buttonItems);
            }
        }
        // Button tests join the full list after proximity, NFC and wireless charging, and before
        // fingerprint.
        items.addAll(buttonItems);
        if (buttonPage.hasGroup("Fingerprints")) {
            // The second fingerprint variant is tried only when
            // AndroidFingerprintTest.addIfSupported returns false.
            if (!AndroidFingerprintTest.addIfSupported(activity, items))
                SamsungFingerprintTest.addIfSupported(activity, items);
        }
        // Listeners are set once the list is complete, so every item, including those added by the
        // addIfSupported helpers, reports to this page.
        for (TestItem g : getTests()) {
            g.setListener(this);
        }
    }


    @Override
    public void onKeyPressed(int keycode) {
        // The first button test that handles the key ends the loop, so a key reaches at most one
        // test.
        for (ButtonTest g : buttonItems) {
            if (g.handleKey(keycode, true)) {
                break;
            }
        }
    }

    @Override
    public void onKeyReleased(int keycode) {
        for (ButtonTest g : buttonItems) {
            if (g.handleKey(keycode, false)) {
                break;
            }
        }
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        stopTests();
    }

    @Override
    public void onTestChanged(TestItem test) {
        // Any result change triggers the check; the returned value is not used here.
        finishIfDone();
    }
}
