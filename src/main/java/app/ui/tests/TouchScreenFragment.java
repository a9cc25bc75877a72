/*
 * Creates the DigitizerTest only when the configuration enables it; otherwise a debug line is
 * logged and the page stays empty.
 */
package app.ui.tests;

import com.obdadex.nsystest.model.Configuration;

import logging.AppLog;
import app.touchtest.DigitizerTest;

public class TouchScreenFragment extends SingleTestFragment {


    public static TouchScreenFragment newInstance() {
        return new TouchScreenFragment();
    }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost host) {
        super.onHostReady(host);

        Configuration config = getConfiguration();
        if (!config.hasTest("TouchScreen", "TouchScreen", "TouchScreen")) {
            AppLog.d("TouchScreenFragment", "TouchScreenFragment as created but DigitizerTest is not enabled");
        } else {

            Configuration.Test testCase = getConfiguration().getTest("TouchScreen", "TouchScreen", "TouchScreen");
            // Advanced unless options sets Simple to true: a missing test or missing options gives
            // advanced mode, and {"Simple": true} gives simple mode.
            boolean advanced = testCase == null || testCase.options == null || !testCase.options.optBoolean("Simple", false);
            test = new DigitizerTest(this, advanced);
        }
    }
}
