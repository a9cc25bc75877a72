/*
 * Tests the LCD colour pages and the brightness page through MainScreen, using the idle and press
 * helpers shared from TouchPagesTest. The colour pages sit in a ViewPager whose adapter holds the
 * configured colours plus a final answer page. Time is advanced by idling the main looper, keys
 * are sent straight to the activity, and drags are dispatched to the pager. Results are read by
 * test name from the app's results.
 */
package app.ui.tests;

import static app.ui.tests.TouchPagesTest.idle;
import static app.ui.tests.TouchPagesTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The LCD and brightness pages. PIN 78001 has the colours Red (option Auto) and Black, and the
 * brightness test; PIN 78002 has all five colours without Auto.
 */
@RunWith(RobolectricTestRunner.class)
public class LcdPagesTest {

    /**
     * Looks the id up in the view of the page currently shown, so it returns null once another
     * page is showing.
     */
    private static View find(MainScreen screen, int id) {
        return screen.page().getView().findViewById(id);
    }

    /**
     * Throws a NullPointerException if no result is stored under the item name.
     */
    private static eResult result(MainScreen screen, String item) {
        return screen.app.getResults().get(item).value;
    }

    /**
     * Sends one gesture along y = 100: the first x is the down, the last is the up, and the ones
     * between are moves. For drag(v, 200, 180, 160, 160), events fall at 0, 200, 400 and 600 ms
     * after the down time. With a single x, only a down is sent.
     */
    private static void drag(View view, float... xs) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares the gesture's down time, and the event time grows by 200 ms per
            // step.
            MotionEvent event = MotionEvent.obtain(down, down + 200L * i, action, xs[i], 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void autoAdvanceStopsOnADragAndTheAnswerMovesOn() throws Exception {
        // Page 2 of PIN 78001 is the LCD page: Red, Black and the answer page make three.
        try (MainScreen screen = MainScreen.open("78001", 2)) {
            ViewPager colours = (ViewPager) find(screen, R.id.lcd_pager);
            // Only the configured colours stay, then the answer page.
            assertEquals(3, colours.getAdapter().getCount());
            assertEquals("Red", colours.getChildAt(0).getTag());
            assertEquals("Black", colours.getChildAt(1).getTag());
            assertEquals(View.VISIBLE, find(screen, R.id.lcd_hint).getVisibility());
            // Red carries the Auto option, so 3000 ms without input moves the pager to Black.
            idle(3000);
            assertEquals(1, colours.getCurrentItem());
            // The frames a device draws end the smooth scroll.
            colours.computeScroll();
            colours.computeScroll();

            // Any drag turns auto advance off and shows a toast, after which idling no longer
            // moves the pager.
            drag(colours, 200, 180, 160, 160);
            assertEquals(screen.activity.getString(R.string.toast_msg_autoadvance_disabled), ShadowToast.getTextOfLatestToast());
            assertEquals(1, colours.getCurrentItem());
            idle(3000);
            assertEquals(1, colours.getCurrentItem());

            // A short volume-down press steps to the answer page, and Yes there passes LCDPixels
            // and opens Brightness.
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 400);
            assertEquals(2, colours.getCurrentItem());
            find(screen, R.id.btn_yes).performClick();
            idle(0);
            assertEquals(eResult.Passed, result(screen, "LCDPixels"));
            assertTrue(screen.page() instanceof BrightnessFragment);
        }
    }

    @Test
    public void keysStepTheColoursAndAnswerOnTheLastPageOnly() throws Exception {
        // On page 1 of PIN 78002, the five colours plus the answer page make six, and without Auto
        // idling leaves the first colour shown.
        try (MainScreen screen = MainScreen.open("78002", 1)) {
            ViewPager colours = (ViewPager) find(screen, R.id.lcd_pager);
            View hint = find(screen, R.id.lcd_hint);
            assertEquals(6, colours.getAdapter().getCount());
            idle(3000);
            assertEquals(0, colours.getCurrentItem());
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 1500);
            // A long press on a colour page records nothing.
            assertEquals(eResult.Unknown, result(screen, "LCDPixels"));
            for (int i = 0; i < 4; i++) {
                press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 400);
            }
            // The hint is drawn inverted on the black page only.
            assertEquals("Black", colours.getChildAt(colours.getCurrentItem()).getTag());
            assertEquals(View.LAYER_TYPE_HARDWARE, hint.getLayerType());
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 400);
            assertEquals(View.LAYER_TYPE_NONE, hint.getLayerType());
            assertNull(colours.getChildAt(colours.getCurrentItem()).getTag());

            // On the answer page, a long volume-down press fails LCDPixels and moves on.
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 1500);
            assertEquals(eResult.Failed, result(screen, "LCDPixels"));
            assertTrue(screen.page() instanceof ResultsFragment);

            // Coming back shows the result with Retry and Continue.
            screen.activity.showPage(1);
            idle(0);
            View bar = find(screen, R.id.cnt_passed);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // The hint was looked up before leaving the page, so this check relies on the page
            // keeping the same view while another page is shown.
            assertEquals(View.GONE, hint.getVisibility());
            bar.findViewById(R.id.btn_continue).performClick();
            idle(0);
            assertTrue(screen.page() instanceof ResultsFragment);
            screen.activity.showPage(1);
            idle(0);
            // Retry clears the result bar and shows the hint again, ready for another pass.
            bar.findViewById(R.id.btn_retry).performClick();
            assertEquals(View.GONE, bar.getVisibility());
            assertEquals(View.VISIBLE, hint.getVisibility());
        }
    }

    @Test
    // The pulse reads the clock, which Robolectric keeps only for the classes it instruments.
    @Config(instrumentedPackages = "com.obdadex.nsystest.tests.lcd")
    public void brightnessIsAnsweredByButtonOrVolumeKeyOnceTheControlsShow() throws Exception {
        // Page 3 of PIN 78001 is the brightness test.
        try (MainScreen screen = MainScreen.open("78001", 3)) {
            find(screen, R.id.btn_yes).performClick();
            idle(0);
            assertEquals(eResult.Passed, result(screen, "Brightness"));
            assertTrue(screen.page() instanceof ResultsFragment);

            // Coming back shows the result; Retry pulses again, and the controls fade in enabled.
            screen.activity.showPage(3);
            idle(0);
            View bar = find(screen, R.id.cnt_passed);
            View controls = find(screen, R.id.controls);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // While a result is shown, the bar replaces the answer controls.
            assertEquals(View.GONE, controls.getVisibility());
            bar.findViewById(R.id.btn_retry).performClick();
            assertEquals(View.GONE, bar.getVisibility());
            // Retry hides the controls as disabled and fully transparent, and by 4000 ms they are
            // enabled and opaque again.
            assertFalse(controls.isEnabled());
            assertEquals(0f, controls.getAlpha(), 0f);
            idle(4000);
            assertTrue(controls.isEnabled());
            assertEquals(1f, controls.getAlpha(), 0f);
            // Past the sine's first half the pulse dims rather than falling to the default.
            assertTrue(screen.activity.getWindow().getAttributes().screenBrightness >= 0f);
            // A long volume-down press answers the brightness test as Failed.
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 1500);
            assertEquals(eResult.Failed, result(screen, "Brightness"));
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }
}
