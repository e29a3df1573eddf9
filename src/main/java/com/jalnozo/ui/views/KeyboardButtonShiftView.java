package com.jalnozo.ui.views;

import android.content.Context;

/** Shift key of the on-screen keyboard, built by KeyboardManager for the last key row. */
public class KeyboardButtonShiftView extends KeyboardKeyView {
    public KeyboardButtonShiftView(Context context) {
        super(context, null, "\u21E7", 0.5f);
    }

    @Override
    int fill() {
        return 0xFF3A3C3E;
    }
}
