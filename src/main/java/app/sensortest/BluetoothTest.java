/*
 * Runs an automatic sensor test that checks the device has a Bluetooth adapter that is switched
 * on. start registers a receiver for adapter state broadcasts and, when runOnStart is set, calls
 * execute at once. execute switches the adapter on if it is off and sets Passed if it already
 * reads enabled. Switching on finishes later, so the receiver also sets Passed on the STATE_ON
 * broadcast and shows a message for each state; stop unregisters it.
 */
package app.sensortest;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

public class BluetoothTest extends SensorTestCase {
    private final boolean runOnStart;
    /**
     * Lets repeated start calls register stateReceiver once, and lets stop unregister it only
     * after a start.
     */
    private boolean registered;

    public BluetoothTest(Context context,boolean runOnStart) {
        super("Sensors",
                "Wireless",
                "Bluetooth",
                context,
                R.drawable.ic_btooth, context.getString(R.string.test_bluetooth));
        this.runOnStart = runOnStart;
    }

    /*
    Verify bluetooth module is available and ready(set enabled); returns null if it is not available
* */
    private Boolean isBluetoothReady(){
        if (!getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH)) {
            // Null, not false, marks hardware that does not exist, which execute treats
            // differently from an adapter that is only off.
            return null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        //if incase adapter is null; bluetooth not available
        if(null == adapter)
            return null;

        //Enable if bluetooth is disabled
        if(!adapter.isEnabled()){
            // enable only begins switching the adapter on, so the isEnabled call below may still
            // read false; the later STATE_ON broadcast then sets Passed.
            adapter.enable();
            Toast.makeText(getContext(), R.string.msg_bluetooth_disabled_enabling,Toast.LENGTH_LONG).show();
        }
        return adapter.isEnabled();
    }

    @Override
    public void stop() {
        if(!registered)
            return;
        getContext().unregisterReceiver(stateReceiver);
        registered = false;
    }

    @Override
    public boolean start() {
        super.start();
        if(registered )
            return true;
        registered = true;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(stateReceiver, filter);
        if(runOnStart)
            execute();
        return true;
    }

    @Override
    protected boolean isAutomatic() {
        return true;
    }

    @Override
    public Boolean execute() {
        Boolean isOk = isBluetoothReady();
        if(isOk != null && isOk)
            setResult(eResult.Passed);
        // True whenever the hardware exists, even if the adapter is not enabled yet, since the
        // result can still arrive through the receiver; only missing Bluetooth gives false.
        return isOk != null;
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Starts at -1 so the first broadcast is handled; a repeat of the last handled state is
        // ignored.
        public int previousState = -1;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                return;
            // A broadcast without the extra reads as ERROR and shows the unknown-state message.
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);

            if(previousState == btState)
                return;
            previousState = btState;
            switch (btState) {
                case BluetoothAdapter.STATE_OFF:
                    setMessage(R.string.msg_state_disabled);
                    break;
                case BluetoothAdapter.STATE_ON:
                    setMessage(R.string.msg_state_enabled);
                    BluetoothTest.this.setResult(eResult.Passed);
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    setMessage(R.string.msg_state_enabling);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    setMessage(R.string.msg_state_disabling);
                    break;
                case BluetoothAdapter.ERROR:
                    setMessage(R.string.msg_state_unknown);
                default:
                    break;
            }

        }
    };
}
