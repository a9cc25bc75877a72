/*
 * Single-test page. Once the host is ready, it creates a MultiTouchTest only if the configuration
 * has the MultiTouch entry; otherwise it logs a warning and leaves test unset.
 */
package app.ui.tests;

import com.obdadex.nsystest.model.Configuration;

import app.touchtest.MultiTouchTest;

import logging.AppLog;

public class MultiTouchFragment extends SingleTestFragment
{
    public static MultiTouchFragment newInstance() { return new MultiTouchFragment(); }

    @Override
    protected void onHostReady(BaseTestFragment2.ActivityHost activity) {
        super.onHostReady(activity);
        Configuration configuration = getConfiguration();
        if (configuration.hasTest("MultiTouch", "MultiTouch", "MultiTouch")) {
            test = new MultiTouchTest(this);
        }
        else {
            AppLog.warn("MultiTouchFragment", "MultiTouchFragment as created but MultiTouchTest is not enabled");
        }
    }
}
