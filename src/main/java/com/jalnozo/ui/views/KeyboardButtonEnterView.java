package com.jalnozo.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/** Enter key of the on-screen keyboard: a green key with a return arrow. */
public class KeyboardButtonEnterView extends KeyboardKeyView {
    public KeyboardButtonEnterView(Context context, AttributeSet attrs) {
        super(context, attrs, "\u21B5", 0.5f);
    }

    @Override
    int fill() {
        return 0xFF2E7D32;
    }
}
