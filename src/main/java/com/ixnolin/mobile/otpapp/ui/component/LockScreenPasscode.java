/*
 * Keeps the typed PIN digits in a buffer and redraws the text after every change. The text shows
 * one mark per PIN position, filled where a digit is typed and hollow where one is still missing.
 * The size starts at zero, so setPinSize must be called before add accepts anything.
 */
package com.ixnolin.mobile.otpapp.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The PIN view of the lock screen: holds the digits typed, up to the PIN size, and shows a filled
 * mark for each of them and an empty mark for each still to come.
 */
public class LockScreenPasscode extends TextView {
    /**
     * The lock screen tests compare the shown text against these exact characters.
     */
    private static final char TYPED = '\u25CF';
    private static final char EMPTY = '\u25CB';

    private final StringBuilder password = new StringBuilder();
    private int pinSize;

    public LockScreenPasscode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinSize(int pinSize) {
        this.pinSize = pinSize;
        // Redraws at once, so the hollow marks are shown before any digit is typed.
        showMarks();
    }

    /**
     * Adds the digit unless the PIN is already complete.
     */
    public void add(String digit) {
        // This check keeps the buffer at no more than pinSize entries.
        if (password.length() < pinSize) {
            password.append(digit);
            showMarks();
        }
    }

    public void delete() {
        if (password.length() > 0) {
            password.deleteCharAt(password.length() - 1);
            showMarks();
        }
    }

    public void clear() {
        password.setLength(0);
        showMarks();
    }

    public boolean isComplete() {
        // Also true for an empty buffer while pinSize is still zero.
        return password.length() == pinSize;
    }

    public String getPassword() {
        return password.toString();
    }

    private void showMarks() {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pinSize; i++) {
            // With pinSize 4 and two digits typed, positions 0 and 1 are filled and positions 2
            // and 3 are hollow; the digits themselves are never shown.
            marks.append(i < password.length() ? TYPED : EMPTY);
        }
        setText(marks);
    }
}
