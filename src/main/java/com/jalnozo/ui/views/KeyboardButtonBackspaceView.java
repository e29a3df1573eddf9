package com.jalnozo.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Backspace key of the on-screen keyboard, built by KeyboardManager for the last key row. */
public class KeyboardButtonBackspaceView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public KeyboardButtonBackspaceView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), inset = Math.min(w, h) * 0.08f;
        mRect.set(inset, inset, w - inset, h - inset);
        mPaint.setColor(0xFF3A3C3E);
        canvas.drawRoundRect(mRect, inset * 1.5f, inset * 1.5f, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Math.min(h * 0.45f, w * 0.8f));
        // The text is centred vertically on its ascent/descent box.
        canvas.drawText("\u232B", w / 2f, (h - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
