/*
 * UI helpers for listing a group's direct children, hiding or showing the soft keyboard, and
 * showing a centred icon toast for a test result. getChildViews is also what TaggedViewSet walks
 * when it searches by tag.
 */
package app.sysinfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;

public class ViewUtils {

    public static ArrayList<View> getChildViews(ViewGroup group) {

        ArrayList<View> result = new ArrayList<>();

        // Children are listed in index order. A group with no children gives an empty list.
        for (int i = 0; group.getChildCount() != i; i++) {
            result.add(group.getChildAt(i));
        }

        return result;
    }

    public static void hideKeyboard(Activity ctx) {

        if (ctx == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        View view = ctx.getCurrentFocus();

        if (view == null) {
            // With no focused view, a new detached View is created so there is a view to read a
            // window token from. That token is null.
            view = new View(ctx);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText) {

        // Focus is requested first so that showSoftInput applies to a focused editor.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

    }

    public static Toast makeResultToast(Activity activity, eResult testResult) {
        Resources r = activity.getResources();

        int padding = r.getDimensionPixelSize(R.dimen.toast_image_padding);

        ImageView view = new ImageView(activity);

        // Any result other than Passed gets the failed icon.
        int resultIcon = testResult == eResult.Passed
                ? R.drawable.ic_check_passed_big : R.drawable.ic_check_failed_big;


        view.setImageResource(resultIcon);
        view.setBackgroundResource(R.drawable.square_rounded_modal);
        view.setPadding(padding, padding, padding, padding);

        Toast toast = new Toast(activity);

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        // The toast is already shown when it is returned. The caller can keep it, for example to
        // cancel it.
        toast.show();

        return toast;
    }
}
