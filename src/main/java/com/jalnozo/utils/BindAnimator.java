package com.jalnozo.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press animation of a bind button: shrinks on touch down, springs back on up or cancel. Returns
 * false, so the button's click listener still gets the tap.
 */
public class BindAnimator implements View.OnTouchListener {
    private static final float PRESSED_SCALE = 0.85f;
    private static final long DURATION = 80;
    private final View mView;

    public BindAnimator(Context context, View view) {
        mView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mView.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mView.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
                break;
        }
        return false;
    }
}
