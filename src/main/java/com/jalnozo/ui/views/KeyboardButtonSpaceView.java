package com.jalnozo.ui.views;

import android.content.Context;
import android.util.AttributeSet;

/** Space key of the on-screen keyboard; KeyboardManager sets {@link #myColor} on press and release. */
public class KeyboardButtonSpaceView extends KeyboardKeyView {
    /** Key fill, ARGB. */
    public int myColor = 0xFF86888A;

    public KeyboardButtonSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs, "ПРОБЕЛ", 0.3f);
    }

    @Override
    int fill() {
        return myColor;
    }
}
