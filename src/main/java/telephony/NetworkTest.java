/*
 * Checks whether the device has telephony and a reachable network. start reports Missing when
 * there is no TelephonyManager. Otherwise execute reports Missing when the phone type is neither
 * GSM nor CDMA, and otherwise Passed or Failed from hasNetworkService. Clicking the view dials
 * through the base class and sets launched, so the base result dialog can follow.
 */
package telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import logging.AppLog;

public class NetworkTest extends BaseCallTest implements View.OnClickListener {

    private final TelephonyManager telephonyManager;

    public NetworkTest(Context context, Configuration configuration) {
        super("Network", context, R.drawable.ic_gsm, context.getString(R.string.test_gsm), configuration);
        // "phone" is the value of Context.TELEPHONY_SERVICE. A null manager is reported by start
        // as Missing.
        this.telephonyManager = (TelephonyManager)context.getSystemService("phone");
    }

    @SuppressLint("MissingPermission")
    private boolean hasNetworkService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(App.getInstance());
                List<SubscriptionInfo> cardInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                // On 5.1 and later, an empty or missing subscription list is final and returns
                // false without trying the cell checks; only an exception falls through to them.
                if ((null == cardInfoList) || cardInfoList.isEmpty()) return false;
                Iterator iterator = cardInfoList.iterator();
                // Any active subscription counts, and only the first carrier is logged.
                if (iterator.hasNext()) {
                    SubscriptionInfo subscriptionInfo = (SubscriptionInfo)iterator.next();
                    AppLog.i("Network", "Found carrier " + subscriptionInfo.getCarrierName());
                    return true;
                }
                return false;
            } catch (Exception ex) {
                // Fall back to the cell information checks below.
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // A non-empty list returns true, but an empty or null one still falls through to the
            // cell location check.
            List<CellInfo> cellInfoList = this.telephonyManager.getAllCellInfo();
            if ((null != cellInfoList) && !cellInfoList.isEmpty())
                return true;
        } else {
            try {
                // Below 4.2 the method is reached by reflection. Only the three reflection
                // exceptions are caught and printed; any other exception propagates.
                List cellInfoList = (List)this.telephonyManager.getClass().getMethod("getNeighboringCellInfo").invoke(this.telephonyManager);
                if ((null != cellInfoList) && !cellInfoList.isEmpty()) {
                    return true;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }

        CellLocation cellLocation = this.telephonyManager.getCellLocation();
        if (null == cellLocation) {
            return false;
        } else if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation;
            // GSM passes only with a cell id from 1 to 65535, so -1 for an unknown cell fails, and
            // so does a larger id such as 70000.
            return ((gsmCellLocation.getCid() > 0) && (gsmCellLocation.getCid() <= 65535));
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation;
            // CDMA passes unless the base station id is -1.
            return cdmaCellLocation.getBaseStationId() != -1;
        } else
            return false;
    }

    /**
     * Only the GSM and CDMA phone types count. NONE and SIP give false, as does a missing
     * TelephonyManager.
     */
    public boolean hasPhoneService() {
        if (null == this.telephonyManager)
            return false;
        int phoneType = this.telephonyManager.getPhoneType();
        return (TelephonyManager.PHONE_TYPE_GSM == phoneType) || (TelephonyManager.PHONE_TYPE_CDMA == phoneType);
    }

    @Override
    public boolean start() {
        super.start();

        if (null == this.telephonyManager) {
            setResult(eResult.Missing);
            return false;
        }

        // A result already set is kept; execute only fills in an Unknown one.
        if (getResult() == eResult.Unknown)
            execute();

        if (null != getListener()) {
            getListener().onTestChanged(this);
        }
        return true;
    }

    @Override
    public Boolean execute() {
        if (!hasPhoneService()) {
            setResult(eResult.Missing);
            return Boolean.FALSE;
        }
        setResult(hasNetworkService() ? eResult.Passed : eResult.Failed);
        return Boolean.TRUE;
    }

    @Override
    public void onClick(View view) {
        // Set before the call starts so the base result dialog can be shown afterwards.
        this.launched = true;
        var intent = createDialIntent();
        getContext().startActivity(intent);
    }

    @Override
    protected boolean isDialable() {
        return true;
    }
}
