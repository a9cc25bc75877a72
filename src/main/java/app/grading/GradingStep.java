/*
 * A manual, mandatory test item whose result holds a Grade and a Note as extras. Setting either
 * one updates the same Result object and recomputes pass or fail. The item passes when a grade is
 * set or the note is non-empty.
 */
package app.grading;

import com.obdadex.nsystest.App;
import com.obdadex.nsystest.model.Result;
import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;
import app.testing.TestItem;

public class GradingStep extends TestItem {

    public GradingStep() {
        super("Grading", "Grade", "Grade", App.getInstance().getString(R.string.test_body_grade));
    }

    private String getExtraValue(String key) {
        Result result = getResultData();
        if (result == null) {
            return null;
        }
        Result.Extra extra = result.getExtra(key);
        return extra != null ? extra.value : null;
    }

    private Result ensureResult() {
        // Reuses the stored result so its existing extras survive, and resets it to Passed for the
        // setter to adjust.
        Result result = getResultData();
        if (result == null) {
            result = new Result(eResult.Passed);
        } else {
            result.value = eResult.Passed;
        }
        return result;
    }

    @Override
    public boolean isManual() {
        return true;
    }

    @Override
    public Boolean isMandatory() {
        return Boolean.TRUE;
    }

    public String getGrade() {
        return getExtraValue("Grade");
    }

    public String getNote() {
        return getExtraValue("Note");
    }

    public void setGrade(String grade) {
        Result result = ensureResult();
        if (grade != null) {
            result.value = eResult.Passed;
            setResult(result.putExtra("Grade", grade, R.string.test_body_grade, grade));
        } else {
            // Clearing the grade passes only if a non-empty note is still stored. With no earlier
            // result, getNote returns null, so the item fails.
            result.extras.remove("Grade");
            String note = getNote();
            result.value = (note != null && !note.isEmpty()) ? eResult.Passed : eResult.Failed;
            setResult(result);
        }
    }

    public void setNote(String note) {
        Result result = ensureResult();
        // note must be non-null whenever no grade is stored, because isEmpty is then called on it.
        result.value = (getGrade() != null || !note.isEmpty()) ? eResult.Passed : eResult.Failed;
        setResult(result.putExtra("Note", note, 0, null));
    }
}
