package com.jalnozo.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A key of the on-screen keyboard: a rounded fill with a glyph or a word in its middle. */
abstract class KeyboardKeyView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final String mLabel;
    private final float mTextScale;

    KeyboardKeyView(Context context, AttributeSet attrs, String label, float textScale) {
        super(context, attrs);
        mLabel = label;
        mTextScale = textScale;
    }

    /** Key fill, ARGB. */
    abstract int fill();

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), inset = Math.min(w, h) * 0.08f;
        mRect.set(inset, inset, w - inset, h - inset);
        mPaint.setColor(fill());
        canvas.drawRoundRect(mRect, inset * 1.5f, inset * 1.5f, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Math.min(h * mTextScale, w * 0.8f));
        // The text is centred vertically on its ascent/descent box.
        canvas.drawText(mLabel, w / 2f, (h - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
