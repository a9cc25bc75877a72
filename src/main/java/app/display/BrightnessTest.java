/*
 * Declares the brightness test item with its result key, its group, a short name and a localized
 * title fetched through App's instance at construction.
 */
package app.display;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.provision.R;

import app.testing.TestItem;

/**
 * The screen brightness test's result, answered by the user while the brightness pulses.
 */
public class BrightnessTest extends TestItem {

    public BrightnessTest() {
        super(Results.LCDBrightness, Results.GroupLCDBrightness, "Brightness", App.getInstance().getString(R.string.test_lcd_brightness));
    }
}
