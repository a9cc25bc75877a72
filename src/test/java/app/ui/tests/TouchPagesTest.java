/*
 * Tests the MultiTouch and TouchScreen pages by building multi-pointer MotionEvents and
 * dispatching them to the page's touch canvas. The shared helpers idle and press also serve
 * LcdPagesTest: idle advances the main looper's clock, and press gives the activity a key down and
 * a key up whose times differ by the hold. Swipes are broken into moves at most 8 pixels apart so
 * that the canvas sees a continuous path. Results are read by name, and page changes are checked
 * by fragment type.
 */
package app.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obdadex.nsystest.model.Results;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The MultiTouch and TouchScreen pages, with touches sent to their TouchView. PIN 78001 has both
 * tests (grid layout); PIN 78002 has the TouchScreen test with the simple layout; PIN 78003 has
 * the TouchScreen page without its test.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchPagesTest {

    static void idle(long ms) {
        // Runs every main-looper task that falls due within ms of simulated time, including
        // delayed page changes and timeouts.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Presses a key held for the given time, as MainActivity receives it.
     */
    static void press(MainScreen screen, int keyCode, long heldMs) {
        long down = SystemClock.uptimeMillis();
        screen.activity.onKeyDown(keyCode, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        // The up event's time is set heldMs after the down, so the activity can tell a short press
        // from a long one; the tests use 400 ms and 1500 ms.
        screen.activity.onKeyUp(keyCode, new KeyEvent(down, down + heldMs, KeyEvent.ACTION_UP, keyCode, 0));
        idle(0);
    }

    /**
     * One event with a pointer at each (x, y) pair.
     */
    private static void touch(View view, int action, float... xy) {
        // The coordinates are taken in x, y pairs, so any odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so pointer index 1 in a POINTER_DOWN action names
            // the second pair.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time is the current clock for each event, and the pointer count and arrays must
        // agree in length.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Splits the swipe into steps of at most 8 pixels. For a 100-pixel swipe, 100 / 8 gives
        // 12, plus 1 makes 13 moves of about 7.7 pixels. The last move lands exactly on the end
        // point.
        int steps = (int) (Math.hypot(x1 - x0, y1 - y0) / 8) + 1;
        for (int i = 1; i <= steps; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Along the ring one ball radius in from the edges, and corner to corner through the centre.
     */
    private static void swipeRingAndDiagonals(View view, float r) {
        // Reads the laid-out size of the canvas; a canvas that has not been laid out gives zero
        // and collapses every swipe to a point.
        float w = view.getWidth(), h = view.getHeight();
        swipe(view, 0, r, w, r);
        swipe(view, 0, h - r, w, h - r);
        swipe(view, r, 0, r, h);
        swipe(view, w - r, 0, w - r, h);
        swipe(view, r, r, w - r, h - r);
        swipe(view, w - r, r, r, h - r);
    }

    private static View canvas(MainScreen screen) {
        return screen.page().getView().findViewById(R.id.touch_canvas);
    }

    private static eResult result(MainScreen screen, String item) {
        return screen.app.getResults().get(item).value;
    }

    private static View bar(MainScreen screen) {
        return screen.page().getView().findViewById(R.id.cnt_passed);
    }

    @Test
    public void multiTouchPassesWhenTwoFingersTouchAtOnce() throws Exception {
        try (MainScreen screen = MainScreen.open("78001", 0)) {
            View canvas = canvas(screen);
            // One finger, and a second one only landing, are not two touching at once yet.
            touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
            touch(canvas, MotionEvent.ACTION_MOVE, 110, 100);
            // The second finger lands at pointer index 1 while the first is still down.
            touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 100, 200, 200);
            assertEquals(eResult.Unknown, result(screen, "MultiTouch"));
            // Only a move with both pointers counts as two fingers touching at once.
            touch(canvas, MotionEvent.ACTION_MOVE, 112, 100, 202, 200);
            assertEquals(eResult.Passed, result(screen, "MultiTouch"));
            assertEquals(1, ShadowToast.shownToastCount());
            // After 1500 ms the page advances by itself, and the results JSON has gained the
            // MultiTouch group.
            idle(1500);
            assertTrue(screen.page() instanceof TouchScreenFragment);
            assertTrue(screen.app.getResults().getResultsJSON().getJSONObject(Results.MultiTouch).has(Results.GroupMultiTouch));

            // Back on the page its result shows: Retry restarts, Fail opens the next page.
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400);
            assertTrue(screen.page() instanceof MultiTouchFragment);
            assertEquals(View.VISIBLE, bar(screen).getVisibility());
            bar(screen).findViewById(R.id.btn_retry).performClick();
            assertEquals(View.GONE, bar(screen).getVisibility());
            // After Retry, a single two-finger move passes again and shows a second toast.
            touch(canvas(screen), MotionEvent.ACTION_MOVE, 112, 100, 202, 200);
            assertEquals(2, ShadowToast.shownToastCount());
            idle(1500);
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400);
            // Continue leaves the shown result as it is and opens the next page.
            bar(screen).findViewById(R.id.btn_continue).performClick();
            assertTrue(screen.page() instanceof TouchScreenFragment);
        }
    }

    @Test
    public void digitizerPassesWhenEveryBallIsGoneAndFailsOnAStillFinger() throws Exception {
        try (MainScreen screen = MainScreen.open("78001", 1)) {
            View canvas = canvas(screen);
            // The ball radius in pixels sets both the inset of the ring and the spacing of later
            // sweeps.
            float r = canvas.getResources().getDimensionPixelSize(R.dimen.digitizer_circle_rad);
            // A first finger that moves on by more than a radius does not time out.
            touch(canvas, MotionEvent.ACTION_DOWN, 100, 100);
            touch(canvas, MotionEvent.ACTION_MOVE, 100 + 2 * r, 100);
            // This finger moved two radii from where it landed, so holding it for 3100 ms fails
            // nothing.
            idle(3100);
            touch(canvas, MotionEvent.ACTION_UP, 100 + 2 * r, 100);
            // The grid keeps balls away from the ring and diagonals.
            swipeRingAndDiagonals(canvas, r);
            assertEquals(eResult.Unknown, result(screen, "TouchScreen"));

            touch(canvas, MotionEvent.ACTION_DOWN, 160, 100);
            // This finger moved only half a radius, so it counts as still. The step is still
            // Unknown at 2900 ms and Failed by 3100 ms.
            touch(canvas, MotionEvent.ACTION_MOVE, 160 + r / 2, 100);
            idle(2900);
            assertEquals(eResult.Unknown, result(screen, "TouchScreen"));
            idle(200);
            assertEquals(eResult.Failed, result(screen, "TouchScreen"));
            assertEquals(1, ShadowToast.shownToastCount());
            idle(1500);
            assertTrue(screen.page() instanceof LcdTestFragment);

            // Retry goes on with the balls left; sweeping every row clears them.
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400);
            assertEquals(View.VISIBLE, bar(screen).getVisibility());
            bar(screen).findViewById(R.id.btn_retry).performClick();
            assertEquals(View.GONE, bar(screen).getVisibility());
            // Sweeps horizontal lines one radius apart from y = r down to the bottom edge,
            // reaching every remaining ball.
            for (float y = r; y < canvas.getHeight(); y += r) {
                swipe(canvas, 0, y, canvas.getWidth(), y);
            }
            assertEquals(eResult.Passed, result(screen, "TouchScreen"));
            idle(1500);
            assertTrue(screen.page() instanceof LcdTestFragment);
        }
    }

    @Test
    public void aPageWithoutItsConfiguredTestStaysEmptyAndMovesOn() throws Exception {
        // PIN 78003 shows the TouchScreen page without a canvas, and a short volume-down press
        // moves straight on to the results.
        try (MainScreen screen = MainScreen.open("78003", 0)) {
            assertTrue(screen.page() instanceof TouchScreenFragment);
            assertNull(screen.page().getView().findViewById(R.id.touch_canvas));
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 400);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test
    public void simpleLayoutHasRingCentreAndDiagonals() throws Exception {
        // In the simple layout the ring and both diagonals cover every ball, so one pass of swipes
        // is enough.
        try (MainScreen screen = MainScreen.open("78002", 0)) {
            assertTrue(screen.page() instanceof TouchScreenFragment);
            View canvas = canvas(screen);
            swipeRingAndDiagonals(canvas, canvas.getResources().getDimensionPixelSize(R.dimen.digitizer_circle_rad));
            assertEquals(eResult.Passed, result(screen, "TouchScreen"));
        }
    }
}
