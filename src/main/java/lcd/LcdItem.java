/*
 * Registers under Results.LCD in group Results.GroupLCD with the key "LCDPixels"; App's instance
 * must exist at construction, because the title string is read through it.
 */
package lcd;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.provision.R;

import app.testing.TestItem;

/**
 * The LCD pixel test's one result, answered by the user after the last colour page.
 */
public class LcdItem extends TestItem {

    public LcdItem() {
        super(Results.LCD, Results.GroupLCD, "LCDPixels", App.getInstance().getString(R.string.test_lcd_pixels));
    }
}
