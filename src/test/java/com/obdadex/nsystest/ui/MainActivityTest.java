/*
 * Drives MainActivity under Robolectric after a real API login through MainScreen, whose server
 * answer for one PIN decides the page list. The tests cover the page list and titles, the
 * tutorial, moving with the Done button and the volume keys, re-test mode, the Results list,
 * sending the results and the wipe offer. Each test holds its MainScreen in try-with-resources, so
 * the activity is destroyed and the server stopped even when an assertion fails. The press and
 * click helpers idle the main looper after acting, so work the activity queued for now runs before
 * the next assertion.
 */
package com.obdadex.nsystest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.ResultsListHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.ui.tests.BaseTestFragment;
import app.ui.tests.GradeTestFragment;
import app.ui.tests.ResultsFragment;

/**
 * The main screen with the configuration of PIN 44444 (the Grading page), so pages are Grading and
 * Results.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Login PIN shared by every test here. Its answer decides which pages exist, so changing it
     * changes every assertion about page counts, titles and the Grade result key.
     */
    private static final String PIN = "44444";

    /**
     * Reads the title label of the activity's own layout. If lbl_title is absent, findViewById
     * returns null and the call throws rather than returning an empty title.
     */
    private static String title(MainScreen screen) {
        return ((TextView) screen.activity.findViewById(R.id.lbl_title)).getText().toString();
    }

    /**
     * Sends `presses` key-downs that all share one down time, then a single key-up timed heldMs
     * after that down time. The activity therefore sees a hold of exactly heldMs whatever the real
     * clock does. For example, heldMs 1500 with presses 1 is one long hold, and heldMs 100 with
     * presses 3 is three downs followed by one short release. The closing idle runs only tasks
     * that are due now, so delayed moves still need the clock advanced.
     */
    private static void press(MainScreen screen, int keyCode, long heldMs, int presses) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < presses; i++) {
            // Repeat count stays 0 on every down, so each one arrives as a fresh press rather than
            // an auto-repeat.
            screen.activity.onKeyDown(keyCode, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0));
        }
        screen.activity.onKeyUp(keyCode, new KeyEvent(down, down + heldMs, KeyEvent.ACTION_UP, keyCode, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks the grade at the index on the Grading page, which passes its one test.
     */
    private static void pickGrade(MainScreen screen, int index) {
        // The children of ctn_rb_buttons are taken in layout order, so the index picks a grade by
        // position. This relies on screen.page() being the Grading page.
        ViewGroup grades = screen.page().getView().findViewById(R.id.ctn_rb_buttons);
        // Unlike click, this does not idle the looper. Callers that need follow-up work idle it
        // themselves or go through showResults.
        grades.getChildAt(index).performClick();
    }

    /**
     * Only for views in the activity layout. Page views are clicked directly on the fragment's
     * view.
     */
    private static void click(MainScreen screen, int id) {
        screen.activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheConfiguredPagesWithResultsLastFromTheStartPage() throws Exception {
        try (MainScreen screen = MainScreen.open(PIN, null)) {
            ViewPager pager = screen.activity.findViewById(R.id.cnt_pager);
            // Two pages: Grading, then Results, which is always last.
            assertEquals(2, pager.getAdapter().getCount());
            assertTrue(screen.page() instanceof GradeTestFragment);
            // PIN 44444's answer asks for no help window: the page shows without its tutorial.
            assertEquals(View.GONE, screen.page().getView().findViewById(R.id.cnt_tutorial).getVisibility());
            assertEquals("Grading", title(screen));
            // Moving to Results directly also updates the title label, checked next.
            screen.activity.showResults();
            assertTrue(screen.page() instanceof ResultsFragment);
            assertEquals("Results", title(screen));
        }
        // Without the extra the screen opens on the last page reached; the extra wins over it.
        try (MainScreen screen = MainScreen.login(PIN)) {
            // Login is done but the activity is not created yet, so the stored last page is in
            // place when launch reads it.
            screen.app.getResults().setLastPage(1);
            screen.launch(null);
            assertEquals("Results", title(screen));
            // Ends the first activity before a second launch that reuses the same login and
            // results store.
            screen.close();
            // The START_PAGE extra of 0 overrides the stored last page of 1, so the screen opens
            // on Grading.
            screen.launch(0);
            assertEquals("Grading", title(screen));
        }
    }

    @Test
    public void aPageShowsItsTutorialUntilGotIt() throws Exception {
        try (MainScreen screen = MainScreen.login(PIN)) {
            // As after a login whose answer asks for the help window.
            screen.app.setRunning(true);
            screen.launch(null);
            View tutorial = screen.page().getView().findViewById(R.id.cnt_tutorial);
            View done = screen.activity.findViewById(R.id.btn_done);
            assertEquals(View.VISIBLE, tutorial.getVisibility());
            // While the tutorial covers the page, Done stays hidden, so the page cannot be left
            // before it is dismissed.
            assertEquals(View.GONE, done.getVisibility());
            tutorial.findViewById(R.id.btn_got_it).performClick();
            assertEquals(View.GONE, tutorial.getVisibility());
            assertEquals(View.VISIBLE, done.getVisibility());
        }
    }

    @Test
    public void movesWithTheDoneButtonAndTheVolumeKeys() throws Exception {
        try (MainScreen screen = MainScreen.open(PIN, null)) {
            GradeTestFragment grading = (GradeTestFragment) screen.page();
            // A long hold goes to the page; a short press, a quick tap after its wait, or repeated
            // presses move on.
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 1500, 1);
            // A 1500 ms hold is handed to the page and does not change the page.
            assertSame(grading, screen.page());
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 100, 1);
            // A 100 ms tap does not move at once; the move is queued with a delay.
            assertSame(grading, screen.page());
            // Advancing the main looper by 600 ms runs the delayed move to Results.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            assertTrue(screen.page() instanceof ResultsFragment);
            // The furthest page reached is recorded as index 1.
            assertEquals(1, screen.app.getResults().getLastPage());
            // Leaving the page failed its unfinished test.
            assertEquals(eResult.Failed, screen.app.getResults().get("Grade").value);

            // The Results page turns the key navigation off: the keys are its own.
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400, 1);
            // A 400 ms volume-up press on Results leaves the page unchanged.
            assertTrue(screen.page() instanceof ResultsFragment);

            // Reset returns to the same GradeTestFragment instance, not a new one.
            click(screen, R.id.btn_reset);
            assertSame(grading, screen.page());
            // Three downs before one 100 ms release move on right away, with no 600 ms wait.
            press(screen, KeyEvent.KEYCODE_VOLUME_DOWN, 100, 3);
            assertTrue(screen.page() instanceof ResultsFragment);

            click(screen, R.id.btn_reset);
            // After a reset, Done moves from Grading to Results.
            click(screen, R.id.btn_done);
            assertTrue(screen.page() instanceof ResultsFragment);
        }
    }

    @Test
    public void aPassedPageStaysWhenNotTheFurthestOrInReTestMode() throws Exception {
        try (MainScreen screen = MainScreen.login(PIN)) {
            // With the furthest page at 1 and the screen opened on page 0, Grading is not the
            // furthest page.
            screen.app.getResults().setLastPage(1);
            screen.launch(0);
            // Index 2 passes the page's only test, which would normally end the page.
            pickGrade(screen, 2);
            // false from bindFragment means the page is kept in place and does not move on.
            assertFalse(screen.activity.bindFragment((BaseTestFragment) screen.page()));
            // On the furthest page again, re-test mode keeps it too.
            screen.app.getResults().setLastPage(0);
            screen.activity.showPage(0);
            assertFalse(screen.activity.bindFragment((BaseTestFragment) screen.page()));
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void resultsPageListsTheResultsReopensAPageAndResets() throws Exception {
        try (MainScreen screen = MainScreen.open(PIN, null)) {
            // Index 3 is recorded as the "+B" value asserted in the Results row below.
            pickGrade(screen, 3);
            screen.activity.showResults();
            // Idling lets the completion toast posted by showResults appear.
            ShadowLooper.idleMainLooper();
            // The completion toast's text is sized once for the screen's density.
            TextView complete = (TextView) ShadowToast.getLatestToast().getView();
            assertEquals(screen.app.getResources().getDimensionPixelSize(R.dimen.end_popup_text_size),
                    complete.getTextSize(), 0.5f);
            ViewGroup list = screen.page().getView().findViewById(R.id.controls);
            // The list opens with one header per test page; here only Grading has one.
            ResultsListHeader header = (ResultsListHeader) list.getChildAt(0);
            assertEquals("Grading", ((TextView) header.findViewById(R.id.header_title)).getText().toString());
            ViewGroup rows = header.findViewById(R.id.results);
            // One row, for the page's single test.
            assertEquals(1, rows.getChildCount());
            assertEquals("+B", ((TextView) rows.findViewById(R.id.lbl_extras_value)).getText().toString());
            // Then the testing time, and the device rows up to FRP.
            assertNotNull(list.getChildAt(1).findViewById(R.id.lbl_time));
            // The final child of the list is the FRP device row.
            View last = list.getChildAt(list.getChildCount() - 1);
            assertEquals("FRP", ((TextView) last.findViewById(R.id.lbl_extras_title)).getText().toString());
            assertEquals("OFF", ((TextView) last.findViewById(R.id.lbl_extras_value)).getText().toString());

            // The header reopens its page for a re-test; back returns to Results.
            header.findViewById(R.id.cnt_header).performClick();
            ShadowLooper.idleMainLooper();
            // Opening a page from its header enters re-test mode.
            assertTrue(screen.page() instanceof GradeTestFragment);
            // In re-test mode Back is offered instead of Done.
            assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.btn_back).getVisibility());
            assertEquals(View.GONE, screen.activity.findViewById(R.id.btn_done).getVisibility());
            click(screen, R.id.btn_back);
            assertTrue(screen.page() instanceof ResultsFragment);
            // Back on Results, the Back button is hidden again.
            assertEquals(View.GONE, screen.activity.findViewById(R.id.btn_back).getVisibility());

            click(screen, R.id.btn_reset);
            assertTrue(screen.page() instanceof GradeTestFragment);
            // Reset removes the stored Grade result entirely, so get returns null rather than a
            // Failed value.
            assertNull(screen.app.getResults().get("Grade"));
            // The furthest page goes back to 0 as well.
            assertEquals(0, screen.app.getResults().getLastPage());
        }
    }

    @Test
    public void sendsTheResultsThenOffersTheWipe() throws Exception {
        // Start page 1 opens straight on Results, where the send and wipe controls live.
        try (MainScreen screen = MainScreen.open(PIN, 1)) {
            View wipe = screen.activity.findViewById(R.id.view_wipe_button);
            View loading = screen.activity.findViewById(R.id.view_loading);
            assertEquals(View.GONE, wipe.getVisibility());
            // One stored result, which the server reports back as 1 result in 1 area.
            screen.app.getResults().set("Grade", eResult.Passed);
            screen.activity.findViewById(R.id.lbl_connect_reminder).performClick();
            // The loading view shows while the send is in flight.
            assertEquals(View.VISIBLE, loading.getVisibility());
            // The answer arrives on OkHttp's threads, so the test polls until the main looper has
            // hidden the loading view.
            MainScreen.waitFor(() -> loading.getVisibility() == View.GONE);
            // The server kept the upload under this login's connection id.
            assertNotNull(screen.server.getReceived(screen.connectionId));
            Dialog message = ShadowDialog.getLatestDialog();
            assertEquals("Received 1 results in 1 areas",
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            // The wipe button is shown only after a successful send.
            assertEquals(View.VISIBLE, wipe.getVisibility());

            wipe.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming the dialog's positive button starts the wipe.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // The wipe is a separate activity started from this one.
            assertEquals(SimpleWipeActivity.class.getName(),
                    shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aFailedSendShowsTheFailureAndNoWipe() throws Exception {
        try (MainScreen screen = MainScreen.open(PIN, 1)) {
            // The server did not issue this session id, so it answers 401.
            screen.app.setSessionId("unknown");
            screen.activity.findViewById(R.id.lbl_connect_reminder).performClick();
            // The failure toast includes the HTTP code.
            MainScreen.waitFor(() -> ShadowToast.showedToast("Sending the results failed: 401"));
            // A failed send leaves the wipe button hidden.
            assertEquals(View.GONE, screen.activity.findViewById(R.id.view_wipe_button).getVisibility());
        }
    }

    @Test
    public void theLastPageAndReTestModeHoldTheirPlace() throws Exception {
        try (MainScreen screen = MainScreen.open(PIN, 1)) {
            // Nothing follows the last page, and nothing moves back from it.
            screen.activity.showResults();
            assertTrue(screen.page() instanceof ResultsFragment);
            // Even with swiping enabled, the last page has nothing to move to.
            screen.activity.setSwipeEnabled(true);
            // A 400 ms volume-up press on the last page is ignored.
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400, 1);
            assertTrue(screen.page() instanceof ResultsFragment);

            // In re-test mode the next move returns to Results, and going back is blocked.
            screen.activity.showPage(0);
            ShadowLooper.idleMainLooper();
            // Volume up, the move back, is blocked in re-test mode, so the page stays Grading.
            press(screen, KeyEvent.KEYCODE_VOLUME_UP, 400, 1);
            assertTrue(screen.page() instanceof GradeTestFragment);
            // Returning to Results ends re-test mode, which isTesting confirms.
            screen.activity.showResults();
            assertTrue(screen.page() instanceof ResultsFragment);
            assertFalse(screen.activity.isTesting());
        }
    }
}
