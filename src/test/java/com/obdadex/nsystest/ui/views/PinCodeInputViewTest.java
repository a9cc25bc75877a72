/*
 * Inflates the PIN pad layout under Robolectric, drives it by clicking buttons through the
 * generated binding, and collects each reported code through the listener. The test checks three
 * things. The delete button shows only while the field holds text. The listener fires when the
 * fifth digit arrives, and fires again after a delete and a new digit. Deleting every character
 * leaves the field empty.
 */
package com.obdadex.nsystest.ui.views;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import com.obdadex.nsystest.provision.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import p6.PinCodeInputBinding;

@RunWith(RobolectricTestRunner.class)
public class PinCodeInputViewTest {

    @Test
    public void typedDigitsAreReportedOnceAtTheHintLengthAndCanBeDeleted() {
        // Inflating with a null parent returns the layout's root, so the cast holds only while
        // that root element is a PinCodeInputView.
        PinCodeInputView view = (PinCodeInputView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.pin_code_input, null);
        PinCodeInputBinding binding = PinCodeInputBinding.bind(view);
        List<String> entered = new ArrayList<>();
        view.setListener(entered::add);
        assertEquals(View.INVISIBLE, binding.deleteButton.getVisibility());

        for (View digit : new View[]{binding.numberButton1, binding.numberButton2, binding.numberButton3,
                binding.numberButton4}) {
            digit.performClick();
        }
        assertEquals(View.VISIBLE, binding.deleteButton.getVisibility());
        // Four digits are short of the length at which a code is reported, so the listener has not
        // been called yet.
        assertEquals(0, entered.size());
        binding.numberButton0.performClick();
        assertEquals(List.of("12340"), entered);
        // The cursor is left after the fifth character.
        assertEquals(5, binding.edPinPassword.getSelectionEnd());

        binding.deleteButton.performClick();
        binding.numberButton9.performClick();
        assertEquals(List.of("12340", "12349"), entered);

        // Five deletes remove all five characters of 12349, after which the delete button hides
        // again.
        for (int i = 0; i < 5; i++) {
            binding.deleteButton.performClick();
        }
        assertEquals("", binding.edPinPassword.getText().toString());
        assertEquals(View.INVISIBLE, binding.deleteButton.getVisibility());
    }
}
