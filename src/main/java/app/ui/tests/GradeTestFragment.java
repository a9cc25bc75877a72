/*
 * Shows a grading page: a column of radio buttons built from the configured CustomValues list, or
 * a default twelve-step letter scale, plus a free-text comment. Both the chosen grade and the
 * comment are written straight into a GradingStep that onHostReady creates, so onHostReady must
 * run before onCreateView. GradeChoiceListener keeps at most one grade checked and lets the user
 * clear the selection by tapping the checked button again. The keyboard is hidden on each grade
 * change and on deactivation.
 */
package app.ui.tests;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.obdadex.nsystest.model.Configuration;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import app.grading.GradingStep;
import logging.AppLog;
import app.sysinfo.SimpleTextWatcher;
import app.testing.TestItem;

public class GradeTestFragment extends BaseTestFragment
{
    private GradingStep gradeTest;

    /**
     * Calls hideKeyboard on the host whenever one is attached. This runs on every grade change and
     * every deactivation.
     */
    private void hideKeyboard() {
        BaseTestFragment.ActivityHost host = this.getActivityHost();
        if (host != null) {
            host.hideKeyboard();
        }

    }

    public static GradeTestFragment newInstance() {
        return new GradeTestFragment();
    }

    @Override
    public List<TestItem> getTests() {
        // Returns the GradingStep created in onHostReady.
        return Collections.singletonList(this.gradeTest);
    }

    @Override
    protected int getAnimationRes() {
        return R.raw.ani_grade;
    }

    @Override
    protected int getHintRes() {
        return R.string.lbl_hint_grade;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStartTests() {
        final ActivityHost host = this.getActivityHost();
        host.setNextEnabled(true);
        host.setKeepScreenOn(true);
        host.setSwipeEnabled(true);
        host.setPrevEnabled(true);
        host.setTitleVisible(true);
        // Unlike the battery page, back navigation stays enabled here.
        host.setBackEnabled(true);
        host.setTimeout(120);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_body, null);
        Configuration.Test test = this.getConfiguration().getTest("Grading", "Grade", "Grade");
        List<String> grades = null;
        if (test != null) {
            try {
                if (test.options != null) {
                    // Only a non-empty CustomValues array replaces the defaults. A missing, empty
                    // or malformed array falls through to the default scale below.
                    JSONArray customValues = test.options.optJSONArray("CustomValues");
                    if (customValues != null && customValues.length() > 0) {
                        grades = new ArrayList<>();

                        for(int i = 0; customValues.length() != i; ++i) {
                            // getString throws JSONException on an element it cannot read. The
                            // list built so far is then kept, and if it is still empty the default
                            // scale applies.
                            grades.add(customValues.getString(i));
                        }
                    }
                }
            } catch (JSONException e) {
                AppLog.e("BodyFragment", "Failed to parse body test options " + e.getMessage(), e);
                e.printStackTrace();
            }
        }

        // Default scale: +A, A, -A ... +D, D, -D
        if (grades == null || grades.isEmpty()) {
            // Four letters times three variants gives exactly 12 entries, in the order +A, A, -A,
            // +B, and so on down to -D.
            grades = new ArrayList<>(12);
            char[] letters = "ABCD".toCharArray();
            int letterCount = letters.length;

            for(int i = 0; i < letterCount; ++i) {
                char letter = letters[i];
                grades.add("+" + letter);
                grades.add("" + letter);
                grades.add("-" + letter);
            }
        }

        RadioButton[] buttons = new RadioButton[grades.size()];
        GradeChoiceListener choiceListener = new GradeChoiceListener(buttons);
        // Restores an earlier selection when the view is rebuilt, because the grade lives in
        // gradeTest rather than in view state.
        String currentGrade = this.gradeTest.getGrade();
        LinearLayout buttonContainer = view.findViewById(R.id.ctn_rb_buttons);

        for(int i = 0; grades.size() > i; ++i) {
            String grade = grades.get(i);
            RadioButton button = (RadioButton)inflater.inflate(R.layout.view_grade_checkbox, buttonContainer, false);
            buttons[i] = button;
            buttons[i].setText(grade);
            // View state saving is off so that the system does not re-check buttons on restore;
            // the checked state comes only from gradeTest.
            buttons[i].setSaveEnabled(false);
            if (grade.equals(currentGrade)) {
                buttons[i].setChecked(true);
                // Only the currently selected button gets the click listener, since a click is
                // what clears a selection. setChecked runs before the change listener is attached,
                // so restoring it does not call setGrade again.
                buttons[i].setOnClickListener(choiceListener);
            }

            buttons[i].setOnCheckedChangeListener(choiceListener);
            buttonContainer.addView(buttons[i]);
        }

        EditText commentEdit;
        commentEdit = view.findViewById(R.id.ed_comment);
        // Comments are capped at 2000 characters. Every edit, including the setText below, is
        // copied into gradeTest.
        commentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        commentEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit replaces the whole note, so the note always matches the field.
                GradeTestFragment.this.gradeTest.setNote(s.toString());
            }
        });

        String note = this.gradeTest.getNote();
        if (note != null) {
            // The watcher is already attached, so restoring the text also writes it back to
            // gradeTest unchanged.
            commentEdit.setText(note);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHostReady(ActivityHost host) {
        super.onHostReady(host);
        this.gradeTest = new GradingStep();
    }

    @Override
    protected void onDeactivate() {
        super.onDeactivate();
        this.hideKeyboard();
    }

    /**
     * Keeps a single grade selected; clicking the selected grade again clears it.
     */
    private class GradeChoiceListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        private final RadioButton[] buttons;

        public GradeChoiceListener(RadioButton[] buttons) {
            // The listener shares this array with onCreateView, so it sees every button created
            // for the page.
            this.buttons = buttons;
        }

        private void bindClickListener(CompoundButton button) {
            button.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            if (checked) {
                // The text of the newly checked button becomes the grade.
                GradeTestFragment.this.gradeTest.setGrade(button.getText().toString());
                RadioButton[] others = this.buttons;
                int count = others.length;

                for(int i = 0; i < count; ++i) {
                    RadioButton other;
                    // At most one other button can be checked, so the loop stops at the first one.
                    // Its click listener is removed so that a later tap on it selects it instead
                    // of clearing it.
                    if ((other = others[i]) != button && other.isChecked()) {
                        other.setChecked(false);
                        other.setOnClickListener(null);
                        break;
                    }
                }

                // The click listener is attached on a later pass of the message loop. During the
                // click that checked the button, CompoundButton toggles first and then calls the
                // click listener, so binding it synchronously would clear the grade that was just
                // chosen.
                button.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GradeChoiceListener.this.bindClickListener(button);
                    }
                }, 0L);
                GradeTestFragment.this.hideKeyboard();
            }

        }

        @Override
        public void onClick(View v) {
            // The listener is removed first so that a new click on this button goes through
            // onCheckedChanged as a fresh selection.
            v.setOnClickListener(null);
            GradeTestFragment.this.gradeTest.setGrade(null);
            ((CompoundButton)v).setChecked(false);
            GradeTestFragment.this.hideKeyboard();
        }
    }
}
