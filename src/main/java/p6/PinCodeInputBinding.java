/*
 * Looks up the delete button, the PIN field and ten digit buttons, named by their digit, inside
 * the given root, once at bind time; the fields are final, so rebinding needs a new bind call.
 */
package p6;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obdadex.nsystest.provision.R;
import com.obdadex.nsystest.ui.views.PinCodeInputView;

/**
 * View binding of layout pin_code_input: the views inside its root PinCodeInputView.
 */
public final class PinCodeInputBinding {
    /**
     * Typed as View, so any kind of view with this id fits.
     */
    public final View deleteButton;
    public final EditText edPinPassword;
    public final Button numberButton0;
    public final Button numberButton1;
    public final Button numberButton2;
    public final Button numberButton3;
    public final Button numberButton4;
    public final Button numberButton5;
    public final Button numberButton6;
    public final Button numberButton7;
    public final Button numberButton8;
    public final Button numberButton9;

    private PinCodeInputBinding(PinCodeInputView rootView) {
        // Each lookup gives null if the layout lacks that id.
        deleteButton = rootView.findViewById(R.id.delete_button);
        edPinPassword = rootView.findViewById(R.id.ed_pin_password);
        numberButton0 = rootView.findViewById(R.id.number_button_0);
        numberButton1 = rootView.findViewById(R.id.number_button_1);
        numberButton2 = rootView.findViewById(R.id.number_button_2);
        numberButton3 = rootView.findViewById(R.id.number_button_3);
        numberButton4 = rootView.findViewById(R.id.number_button_4);
        numberButton5 = rootView.findViewById(R.id.number_button_5);
        numberButton6 = rootView.findViewById(R.id.number_button_6);
        numberButton7 = rootView.findViewById(R.id.number_button_7);
        numberButton8 = rootView.findViewById(R.id.number_button_8);
        numberButton9 = rootView.findViewById(R.id.number_button_9);
    }

    public static PinCodeInputBinding bind(View rootView) {
        // The cast throws ClassCastException unless the root is a PinCodeInputView.
        return new PinCodeInputBinding((PinCodeInputView) rootView);
    }
}
