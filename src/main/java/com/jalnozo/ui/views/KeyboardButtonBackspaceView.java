package com.jalnozo.ui.views;

import android.content.Context;

/** Backspace key of the on-screen keyboard, built by KeyboardManager for the last key row. */
public class KeyboardButtonBackspaceView extends KeyboardKeyView {
    public KeyboardButtonBackspaceView(Context context) {
        super(context, null, "\u232B", 0.45f);
    }

    @Override
    int fill() {
        return 0xFF3A3C3E;
    }
}
