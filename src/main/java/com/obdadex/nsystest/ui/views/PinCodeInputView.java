/*
 * Provides an on-screen PIN pad: ten number buttons append their label text to a password field, a
 * delete button removes the last character, and a text watcher on that field reports the PIN once
 * its length equals the hint's length. All wiring happens in onFinishInflate, which binds the
 * child views first, so every other method relies on binding being set after inflation. The
 * listener is a single optional callback that receives the whole field text; the field is never
 * cleared here, so extra digits past the PIN length do not trigger it until the length matches
 * again.
 */
package com.obdadex.nsystest.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import p6.PinCodeInputBinding;

public final class PinCodeInputView extends FrameLayout {

    /**
     * Optional callback; when null, a completed PIN is ignored.
     */
    private PinCodeListener listener;
    /**
     * Set in onFinishInflate; every method that touches a child view assumes it is already bound.
     */
    private PinCodeInputBinding binding;

    public PinCodeInputView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    private void addPinTextWatcher() {
        final TextView textView = binding.edPinPassword;

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s != null) {
                    final int length = s.length();
                    // The delete button is visible only while the field holds text, e.g. typing
                    // one digit shows it and deleting back to empty hides it again.
                    if (length > 0) {
                        binding.deleteButton.setVisibility(VISIBLE);
                        // Fires on every edit that lands exactly on the PIN length, e.g. with a
                        // four-character hint the fourth digit triggers onPinEntered, and deleting
                        // one then adding one triggers it again.
                        if (length == getPinLength()) {
                            if (listener != null) {
                                listener.onPinEntered(s.toString());
                            }
                        }
                    }
                    else {
                        binding.deleteButton.setVisibility(INVISIBLE);
                    }
                }
            }
        });
    }

    private void configureInput() {
        // Digits come from the number buttons, while the field stays focusable so the selection
        // set in moveCursorToEnd still applies.
        binding.edPinPassword.setRawInputType(InputType.TYPE_NULL);
        binding.edPinPassword.setFocusable(true);
    }

    private void setupDeleteButton() {
        binding.deleteButton.setOnClickListener(v -> onDeleteClick());
    }

    /**
     * The edit made by deleteLastChar reaches the text watcher, which hides the delete button when
     * the field becomes empty.
     */
    private void onDeleteClick() {
        deleteLastChar();
    }

    // The hint text defines the expected PIN length
    private int getPinLength() {
        return binding.edPinPassword.getHint().length();
    }

    private void deleteLastChar() {
        final Editable content = binding.edPinPassword.getText();
        final int length = content.length();
        // Guarding empty content avoids a delete from -1 to 0; with one character it removes the
        // range 0 to 1.
        if (length > 0) {
            content.delete(length - 1, length);
        }
    }

    private void appendText(final CharSequence text) {
        // Appending edits the field's own Editable, which already runs the text watcher once.
        binding.edPinPassword.getText().append(text);
    }

    /**
     * Puts the selection at the current text length, e.g. 3 after three digits.
     */
    private void moveCursorToEnd() {
        binding.edPinPassword.setSelection(binding.edPinPassword.getText().length());
    }

    /**
     * All ten buttons share one listener; the clicked view itself tells which digit was pressed.
     */
    private void setNumberButtonsClickListener(final View.OnClickListener listener) {
        binding.numberButton0.setOnClickListener(listener);
        binding.numberButton1.setOnClickListener(listener);
        binding.numberButton2.setOnClickListener(listener);
        binding.numberButton3.setOnClickListener(listener);
        binding.numberButton4.setOnClickListener(listener);
        binding.numberButton5.setOnClickListener(listener);
        binding.numberButton6.setOnClickListener(listener);
        binding.numberButton7.setOnClickListener(listener);
        binding.numberButton8.setOnClickListener(listener);
        binding.numberButton9.setOnClickListener(listener);
    }

    private void onNumberButtonClick(final View selectedNumberButton) {
        // The button's label is what gets appended, so the label text decides what enters the PIN.
        final CharSequence selectedNumber = ((Button) selectedNumberButton).getText();
        appendText(selectedNumber);
        moveCursorToEnd();
    }

    public PinCodeListener getListener() {
        return listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come first because each following setup call reads views through it.
        binding = PinCodeInputBinding.bind(this);
        setNumberButtonsClickListener(v -> onNumberButtonClick(v));
        setupDeleteButton();
        addPinTextWatcher();
        configureInput();
    }

    public void setListener(final PinCodeListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the whole field text when its length matches the hint length.
     */
    public interface PinCodeListener {
        void onPinEntered(String pin);
    }
}
