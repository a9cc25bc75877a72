/*
 * Runs an automatic Wi-Fi test: the device must have Wi-Fi hardware, Wi-Fi is switched on if off,
 * and the test passes once a Wi-Fi connection is found. execute looks for one in every network
 * known to ConnectivityManager, then in the TYPE_WIFI NetworkInfo, then in the WifiManager
 * connection info; with none it sets Unknown and starts a scan. stateReceiver, registered by start
 * and removed by stop, finishes that path: scan results decide Passed or Failed, and an ENABLED
 * state change runs execute again while the result is still Unknown.
 */
package app.sensortest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import app.testing.SensorTestCase;

import java.util.List;

public class WifiTest extends SensorTestCase {

    private final boolean runOnStart;
    /**
     * Fetched once from the application context and shared by isWifiReady, execute and the
     * receiver's scan-result lookup.
     */
    private final WifiManager wifiManager;
    private boolean registered;

    public WifiTest(Context context,boolean runOnStart) {
        super("Sensors",
                "Wireless",
                "WiFi",
                context,
                R.drawable.ic_wifi, context.getString(R.string.test_wifi));
        this.runOnStart = runOnStart;
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /*
    Verify wifi module is available and ready(set enabled); returns null if it is not available
* */
    private Boolean isWifiReady(){
        if (!getContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_WIFI)) {
            return null;
        }
        //Enable if wifi is disabled
        if(!wifiManager.isWifiEnabled()){
            Toast.makeText(getContext(), R.string.msg_wifi_disabled_enabling,Toast.LENGTH_LONG).show();
            // setWifiEnabled only starts the switch, so the check below may still read false;
            // execute then returns false for now and the ENABLED broadcast can trigger it again.
            wifiManager.setWifiEnabled(true);
        }
        return wifiManager.isWifiEnabled();
    }

    public boolean ensureWifiEnabled(){
        Boolean isOk = isWifiReady();
        // Missing hardware is recorded as Missing here, while hardware that is present but still
        // off returns false without changing the result.
        if(null == isOk){
            //Feature is not available.
            setResult(eResult.Missing);
            return false;
        }
        return isOk;
    }

    @Override
    public void stop() {
        if(registered)
            getContext().unregisterReceiver(stateReceiver);
        registered = false;
    }

    @Override
    public boolean start() {
        super.start();
        if(registered )
            return true;
        registered = true;
        // The same receiver is registered once per action; a single unregisterReceiver call in
        // stop removes it for both filters.
        getContext().registerReceiver(stateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        getContext().registerReceiver(stateReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if(runOnStart)
            execute();
        return true;
    }

    @Override
    public Boolean execute() {

        if(!ensureWifiEnabled()){
            return Boolean.FALSE;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworks needs API 21, so older devices go straight to the TYPE_WIFI lookup below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            Network[] allNetworks = connectivityManager.getAllNetworks();
            // Passes on the first network that is both Wi-Fi and connected; networks whose
            // NetworkInfo is null are skipped.
            for(Network network : allNetworks){
                NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
                if(netInfo != null && ConnectivityManager.TYPE_WIFI == netInfo.getType() && netInfo.isConnected() ){
                    setPassed(true);
                    return Boolean.TRUE;
                }

            }
        }

        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ( netInfo != null && netInfo.isConnected() ) {
            setPassed(true);
            return Boolean.TRUE;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // An INVALID_NETWORK_ID means no network is associated. The TRUE returned in this branch
        // means only that the check could go on, not that it passed.
        if(null == wifiInfo || WifiConfiguration.INVALID_NETWORK_ID == wifiInfo.getNetworkId()){
            //do not have connected network, wait for listener receiving scan
            //the scan result will be result event
            setResult(eResult.Unknown);
            wifiManager.startScan();
            return Boolean.TRUE;
        }

        setPassed(true);
        return Boolean.TRUE;
    }

    @Override
    protected boolean isAutomatic() {
        return true;
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Used only for Wi-Fi state broadcasts; -1 lets the first one through, and scan broadcasts
        // are never filtered by it.
        public int previousState = -1;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())){
                //If there is no result then we failed to discover wifi modules
                List<ScanResult> results = wifiManager.getScanResults();
                // Any visible access point counts as working hardware, even with no connection, so
                // a non-empty list sets Passed.
                WifiTest.this.setResult(results.isEmpty() ? eResult.Failed : eResult.Passed);
            } else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
                // A broadcast without the extra is handled as WIFI_STATE_UNKNOWN.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                if(previousState == wifiState)
                    return;
                previousState = wifiState;
                switch(wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                        setMessage(R.string.msg_state_disabling);
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        setMessage(R.string.msg_state_disabled);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        setMessage(R.string.msg_state_enabling);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        setMessage(R.string.msg_state_enabled);
                        // Re-runs only while the result is still Unknown, as execute leaves it
                        // before scanning. A decided result is kept.
                        if(eResult.Unknown == getResult())
                            execute();
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        setMessage(R.string.msg_state_unknown);
                        break;
                    default:
                        //Ignore any other state
                        break;

                }
            }
        }
    };
}
