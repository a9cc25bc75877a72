/*
 * Drives the Grading and Questions pages through MainScreen, which opens a PIN's configuration on
 * a given page index and exposes the shown fragment via page() and the shared results via
 * app.getResults(). Each test taps real views, lets the main looper run, then reads back the
 * Result stored under the test's name. Grading results are checked for their value and for the
 * Grade and Note extras attached to them. Question results are keyed by the question text.
 */
package app.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.testing.TestItem;
import app.tests.TestItem2;

/**
 * The Grading and Questions pages through the main screen. PIN 91203: three custom grades and two
 * questions; PIN 91204: a Questions page without questions.
 */
@RunWith(RobolectricTestRunner.class)
public class GradingAndQuestionsTest {

    /**
     * Casts the child at index to a RadioButton, so every child of the grade container must be one
     * or the cast throws.
     */
    private static RadioButton grade(ViewGroup grades, int index) {
        return (RadioButton) grades.getChildAt(index);
    }

    private static void tap(RadioButton button) {
        button.performClick();
        // Runs work posted by the click before the caller asserts, so the stored result already
        // reflects the tap.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneCustomGradeAtATimeOrANotePasses() throws Exception {
        // Page index 0 of PIN 91203 is the Grading page.
        try (MainScreen screen = MainScreen.open("91203", 0)) {
            ViewGroup grades = screen.page().getView().findViewById(R.id.ctn_rb_buttons);
            assertEquals(3, grades.getChildCount());
            assertEquals("Worn", grade(grades, 2).getText().toString());
            tap(grade(grades, 0));
            // Checking the third grade unchecks the first, leaving exactly one custom grade
            // selected.
            tap(grade(grades, 2));
            assertFalse(grade(grades, 0).isChecked());
            Result result = screen.app.getResults().get("Grade");
            assertEquals(eResult.Passed, result.value);
            // The chosen label is stored as the Grade extra beside the Passed value.
            assertEquals("Worn", result.getExtra("Grade").value);

            // A second tap clears the grade: with no note the step fails.
            tap(grade(grades, 2));
            assertFalse(grade(grades, 2).isChecked());
            result = screen.app.getResults().get("Grade");
            assertEquals(eResult.Failed, result.value);
            assertNull(result.getExtra("Grade"));

            EditText note = screen.page().getView().findViewById(R.id.ed_comment);
            // A fresh char array holds only '\0', so replacing it yields 2500 'x' characters, 500
            // more than the note keeps.
            note.setText(new String(new char[2500]).replace('\0', 'x'));
            result = screen.app.getResults().get("Grade");
            assertEquals(eResult.Passed, result.value);
            // The stored note is cut to its first 2000 characters, and a note alone is enough to
            // pass.
            assertEquals(2000, result.getExtra("Note").value.length());
            note.setText("");
            // With no grade checked, emptying the note turns the step back to Failed.
            assertEquals(eResult.Failed, screen.app.getResults().get("Grade").value);
        }
    }

    @Test
    public void eachQuestionIsAnsweredAndRecorded() throws Exception {
        try (MainScreen screen = MainScreen.open("91203", 1)) {
            // Page index 1 is the Questions page, whose items are read from the fragment rather
            // than from the view tree.
            List<TestItem> questions = ((QuestionsFragment) screen.page()).getTests();
            assertEquals(2, questions.size());
            String[] answers = {"Yes", "No"};
            for (int i = 0; i < 2; i++) {
                // Each question row has its own answer container, so the matching button is found
                // per row by its text.
                ViewGroup buttons = ((TestItem2) questions.get(i)).getViewHolder().view.findViewById(R.id.cnt_answers);
                for (int b = 0; b < buttons.getChildCount(); b++) {
                    if (answers[i].equals(((Button) buttons.getChildAt(b)).getText().toString())) {
                        buttons.getChildAt(b).performClick();
                    }
                }
            }
            // Yes passed the first question, and No failed the second.
            assertEquals(eResult.Passed, screen.app.getResults().get("Is the screen free of scratches?").value);
            assertEquals(eResult.Failed, screen.app.getResults().get("Was the device ever repaired?").value);
            assertEquals("Is the screen free of scratches?", questions.get(0).getTitle());

            // A tap on the row asks again.
            TestItem2 second = (TestItem2) questions.get(1);
            // Tapping the row reopens the question, and choosing its first answer then stores
            // Passed on that item.
            second.getViewHolder().view.performClick();
            ((ViewGroup) second.getViewHolder().view.findViewById(R.id.cnt_answers)).getChildAt(0).performClick();
            assertEquals(eResult.Passed, second.getResult());
        }
    }

    @Test
    public void aQuestionsPageWithoutQuestionsSaysSo() throws Exception {
        // PIN 91204 has a Questions page with no questions: no items, no rows, and one log line
        // under the fragment's tag.
        try (MainScreen screen = MainScreen.open("91204", 0)) {
            assertTrue(((QuestionsFragment) screen.page()).getTests().isEmpty());
            ViewGroup rows = screen.page().getView().findViewById(R.id.controls);
            assertEquals(0, rows.getChildCount());
            assertEquals("No questions provided. Probably default configuration is running.",
                    ShadowLog.getLogsForTag("QuestionsFragment").get(0).msg);
        }
    }
}
