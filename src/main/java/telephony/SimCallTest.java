package telephony;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.view.View;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

/**
 * One dial test per SIM. start always passes; the real verdict comes from the user's answer in
 * showResultDialog after the call.
 */
public class SimCallTest extends BaseCallTest implements View.OnClickListener {

    // Vendor-specific intent extras that select the SIM slot to dial from.
    private static final String[] slotExtraKeys = {
        "extra_asus_dial_use_dualsim",
        "com.android.phone.extra.slot",
        "slot",
        "simslot",
        "sim_slot",
        "subscription",
        "Subscription",
        "phone",
        "com.android.phone.DialingMode",
        "simSlot",
        "slot_id",
        "simId",
        "simnum",
        "phone_type",
        "slotId",
        "slotIdx"
    };

    private final boolean dualSim;
    private final int slotIndex;

    public SimCallTest(Context context, boolean dualSim, int slotIndex, int index, Configuration configuration) {
        super("Sim" + (index + 1), context, R.drawable.ic_gsm, context.getString(R.string.test_gsm_d, index + 1), configuration);
        this.dualSim = dualSim;
        // index is used only for the name and title. SimTestFactory passes the raw position in
        // its source list as slotIndex.
        this.slotIndex = slotIndex;
    }

    @Override
    public boolean start() {
        super.start();
        final Result result = new Result(eResult.Passed);

        // NetworkDiscovered reports the dualSim flag computed by the factory, not a fresh check.
        result.putExtra(
            "NetworkDiscovered",
            this.dualSim ? "true" : "false",
            R.string.test_gsm_network_discovered,
            App.getInstance().getResources().getString(this.dualSim ? R.string.btn_yes : R.string.btn_no));

        setResult(result);

        if (null != getListener()) {
            getListener().onTestChanged(this);
        }
        return true;
    }

    @Override
    public Boolean execute() {
        return Boolean.TRUE;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Set before dialing so that showResultDialog asks about this call.
        this.launched = true;


        var intent = createDialIntent();
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);

        // Every key gets the same slot index; a dialer ignores keys it does not know.
        for (String key : slotExtraKeys) {
            intent.putExtra(key, slotIndex);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager)getContext().getSystemService(Context.TELECOM_SERVICE);
            if (null != telecomManager) {
                List phoneAccountHandleList = TelecomUtil.getCallCapableAccounts(telecomManager);
                // slotIndex is a position in this same call-capable account list. When it is out
                // of range, no account is attached and the dialer chooses.
                if (slotIndex < phoneAccountHandleList.size()) {
                    PhoneAccountHandle phoneAccountHandle = (PhoneAccountHandle)phoneAccountHandleList.get(slotIndex);
                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                }
            }
        } else {
            try {
                // Reached by reflection. The method is static, so the receiver passed to invoke is
                // ignored. It returns long[] on 5.0 and int[] on 5.1; Array.getLong reads either.
                // Any failure is printed and the call still starts without an account.
                Method method = SubscriptionManager.class.getDeclaredMethod("getSubId", int.class);
                method.setAccessible(true);
                Object subIds = method.invoke(SubscriptionManager.class, slotIndex);
                long subId = Array.getLong(subIds, 0);
                ComponentName componentName = new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService");
                PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(componentName, String.valueOf(subId));
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getContext().startActivity(intent);
    }
}
