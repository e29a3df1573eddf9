/*
 * Builds and drives a round speedometer overlay in the bottom-right corner, with a collapsible row
 * of four quick-action buttons above it, all drawn by hand on a Canvas. setInfo stores the latest
 * vehicle values in plain fields; GaugeView.onDraw reads them on every frame and eases the shown
 * speed toward the stored target, while updateButtons recolours the buttons only when the engine,
 * lock or lights flags change. Three visibility flags are merged in apply, which shows or hides
 * the whole view. Tapping the gauge toggles the button row, and each button click goes to
 * NvEventQueueActivity.clickInterfaceId and restarts the row's 6-second auto-hide timer.
 */
package com.jalnozo.ui.speedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.jalnozo.AndroidUI;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

import java.util.Locale;

/** Нативный спидометр: круглая приборка + 4 кнопки док-панели. */
public class SpeedometerManager extends AndroidUI {

    /**
     * Side of the square design box, in dp, that all gauge geometry uses. onDraw scales the canvas
     * by the real width over this, so the 108 dp view draws at 108/116 ≈ 0.93 of the design size.
     */
    private static final float DESIGN = 116f;
    /**
     * Top of the speed scale. The 240° arc maps 0..MAX_KMH, and ticks run from 0 to this value in
     * steps of 10.
     */
    private static final float MAX_KMH = 240f;

    private static final int GOLD = 0xFFFFC94A;
    private static final int GREEN = 0xFF5BE07A;
    private static final int ORANGE = 0xFFFF8A2A;
    private static final int RED = 0xFFE5262A;

    // ===== состояние (пишется и читается в UI-потоке) =====
    private boolean mWanted = false;
    /**
     * The three flags that apply() combines: mWanted from setVisible, mSuppressed from
     * setSuppressedByDialog and mBindVisible from setBindVisible.
     */
    private boolean mSuppressed = false;
    private boolean mBindVisible = true;

    /**
     * Target speed from setInfo, already clamped to 0 or more. The needle drawn in GaugeView
     * trails it through mShown.
     */
    private int mSpeed;
    /**
     * mFuel starts at -1, which keeps the fuel arc empty until setInfo supplies a value of 0 or
     * more together with a positive mFuelMax. mHealth starts at 1000, above the 450 threshold, so
     * a running engine shows green until lower health arrives.
     */
    private int mFuel = -1, mFuelMax, mMileage10, mHealth = 1000;
    private boolean mEngine, mLocked, mLights;

    // ===== view =====
    private GaugeView mGauge;
    private LinearLayout mButtons;
    /**
     * Index order (engine, lights, lock, limiter) is fixed by onCreateView and relied on by
     * updateButtons.
     */
    private final QuickButton[] mQuick = new QuickButton[4];

    public SpeedometerManager(NvEventQueueActivity activity) {
        super(activity);
    }

    /**
     * Converts design dp to pixels as a float; the gauge uses it for sub-pixel geometry before
     * canvas scaling.
     */
    private float dpf(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics());
    }

    /**
     * Truncates toward zero, so for example 2.7 px becomes 2, which is used for layout sizes and
     * margins.
     */
    private int dp(float dp) { return (int) dpf(dp); }

    /**
     * Falls back to the default bold face if the font resource cannot be loaded, so text is still
     * drawn.
     */
    private Typeface font(int resId) {
        try {
            return ResourcesCompat.getFont(mContext, resId);
        } catch (Throwable t) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    /**
     * Builds the view tree once; the isShow() check returns early so a second call does not add
     * another root. The tree is a full-screen FrameLayout holding a bottom-end column of the
     * button row above the gauge.
     */
    @Override
    public void onCreateView() {
        if (isShow()) return;

        FrameLayout root = new FrameLayout(mContext);
        mView = root;
        NvEventQueueActivity.getInstance().getAndroidUI().addView(root,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // колонка снизу-справа: панель кнопок над спидометром
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.END);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // Uses the longer side so the margin does not depend on orientation. For example, on a
        // 2400×1080 screen the right margin is 600 px.
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        // отступ справа — четверть длинной стороны экрана
        colLp.rightMargin = (int) (longSide * 0.25f);
        colLp.bottomMargin = dp(2);
        root.addView(column, colLp);

        // панель 4 кнопок (сворачиваемая)
        mButtons = new LinearLayout(mContext);
        mButtons.setOrientation(LinearLayout.HORIZONTAL);
        // The row starts collapsed and appears only after a tap on the gauge.
        mButtons.setVisibility(View.GONE);
        // The third argument is the action id sent by that button's click handler; the values 3 to
        // 6 are passed through unchanged.
        mQuick[0] = addButton(QuickButton.POWER, "Двигатель", 3);
        mQuick[1] = addButton(QuickButton.LIGHT, "Фары", 4);
        mQuick[2] = addButton(QuickButton.LOCK, "Замок", 5);
        mQuick[3] = addButton(QuickButton.LIMIT, "Огранич.", 6);
        LinearLayout.LayoutParams btnsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnsLp.bottomMargin = dp(2);
        column.addView(mButtons, btnsLp);

        // спидометр: тап по нему сворачивает/разворачивает панель
        mGauge = new GaugeView(mContext);
        // Toggles based on current visibility, so a tap during the hide fade, while the row is
        // still VISIBLE, hides it rather than showing it.
        mGauge.setOnClickListener(v -> showButtons(mButtons.getVisibility() != View.VISIBLE));
        column.addView(mGauge, new LinearLayout.LayoutParams(dp(108), dp(108)));

        // Applies any engine, lock or lights state that setInfo stored before the buttons existed.
        updateButtons();
    }

    /**
     * Builds one cell (a round icon button over a caps label), appends it to mButtons and returns
     * the icon view so its tint can be updated later.
     */
    private QuickButton addButton(int iconType, String label, int action) {
        LinearLayout cell = new LinearLayout(mContext);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(dp(3), 0, dp(3), 0);

        QuickButton qb = new QuickButton(mContext, iconType);
        cell.addView(qb, new LinearLayout.LayoutParams(dp(38), dp(38)));

        TextView txt = new TextView(mContext);
        txt.setText(label);
        txt.setAllCaps(true);
        txt.setTextColor(0xE6FFFFFF);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.5f);
        txt.setTypeface(font(R.font.akrobat_extra_bold));
        txt.setShadowLayer(4f, 0, 1f, 0xFF000000);
        cell.addView(txt);

        // The click is on the whole cell, so both the icon and the label trigger it. Removing the
        // pending hide before posting again keeps only one timer, so the row stays open for 6 s
        // after the last click.
        cell.setOnClickListener(v -> {
            NvEventQueueActivity.clickInterfaceId(2, action);
            mButtons.removeCallbacks(mHideButtons);
            mButtons.postDelayed(mHideButtons, 6000);
        });
        mButtons.addView(cell);
        return qb;
    }

    /**
     * Shared instance so removeCallbacks can cancel exactly the hide that was posted.
     */
    private final Runnable mHideButtons = () -> showButtons(false);

    /**
     * Does nothing before onCreateView has built mButtons. Every call first cancels the pending
     * auto-hide.
     */
    private void showButtons(boolean show) {
        if (mButtons == null) return;
        mButtons.removeCallbacks(mHideButtons);
        if (show) {
            updateButtons();
            mButtons.setVisibility(View.VISIBLE);
            // Resets alpha and offset before animating, so the row always slides up 8 dp and fades
            // in over 140 ms, even if it was mid-fade.
            mButtons.setAlpha(0f);
            mButtons.setTranslationY(dpf(8));
            mButtons.animate().alpha(1f).translationY(0f).setDuration(140).start();
            mButtons.postDelayed(mHideButtons, 6000);
        } else if (mButtons.getVisibility() == View.VISIBLE) {
            // Hides only a visible row; visibility switches to GONE at the end of the fade, so the
            // row keeps its layout space while fading.
            mButtons.animate().alpha(0f).translationY(dpf(8)).setDuration(120)
                    .withEndAction(() -> mButtons.setVisibility(View.GONE)).start();
        }
    }

    private void updateButtons() {
        // Before onCreateView all four entries are null, so checking the first one is enough to
        // skip the whole update.
        if (mQuick[0] == null) return;
        mQuick[0].setTint(mEngine ? GREEN : 0xFFFFFFFF);
        mQuick[1].setTint(mLights ? GOLD : 0xFFFFFFFF);
        mQuick[2].setTint(mLocked ? RED : 0xFFFFFFFF);
        // The lock button also switches between the closed and open shackle drawing, not just its
        // colour.
        mQuick[2].setClosed(mLocked);
        // The limiter button has no state here and always stays white.
        mQuick[3].setTint(0xFFFFFFFF);
    }

    // ============================ кнопка панели ============================
    private class QuickButton extends View {
        /**
         * Icon type codes; onDraw's default branch draws the limiter for LIMIT and for any other
         * value.
         */
        static final int POWER = 0, LIGHT = 1, LOCK = 2, LIMIT = 3;
        private final int mIcon;
        private boolean mClosed;
        private int mTint = 0xFFFFFFFF;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        QuickButton(Context cx, int icon) {
            super(cx);
            mIcon = icon;
        }

        /**
         * Both setters invalidate only on a real change, so repeated updates with the same state
         * cause no redraw.
         */
        void setTint(int c) {
            if (mTint != c) { mTint = c; invalidate(); }
        }

        void setClosed(boolean c) {
            if (mClosed != c) { mClosed = c; invalidate(); }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // The radius is reduced by the 1.5 dp stroke width so the outlined ring is not clipped
            // at the view's edges.
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f - dpf(1.5f);

            // The Paint is also passed to the icon helpers, which change style, width and cap, so
            // every property needed here is set again on each draw.
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xA6101014);
            canvas.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dpf(1.5f));
            p.setColor(0xCCE5262A);
            canvas.drawCircle(cx, cy, r, p);

            // Icon size is 42% of the button radius; the lock is drawn 0.1·s higher than the
            // others.
            float s = r * 0.42f;
            switch (mIcon) {
                case POWER: iconPower(canvas, p, cx, cy, s, mTint); break;
                case LIGHT: iconLight(canvas, p, cx, cy, s, mTint); break;
                case LOCK:  iconLock(canvas, p, cx, cy - s * 0.1f, s, mTint, mClosed); break;
                default:    iconLimit(canvas, p, cx, cy, s, mTint); break;
            }
        }
    }

    // ============================ спидометр ============================
    private class GaugeView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fonts are loaded once per view instead of on every frame.
         */
        private final Typeface tfDigits = font(R.font.montserrat_bold);
        private final Typeface tfLabel = font(R.font.akrobat_extra_bold);
        private final RectF ring = new RectF(), disc = new RectF();
        /**
         * Created lazily on the first onDraw. Their coordinates are in design units under the
         * canvas scale, so they stay valid if the view is resized.
         */
        private Shader mBg, mSweep;
        /**
         * The speed currently displayed, which eases toward mSpeed. mLastFrame is 0 until the
         * first frame.
         */
        private float mShown = 0f;
        private long mLastFrame = 0;

        GaugeView(Context cx) { super(cx); }

        /**
         * Point on a circle at angle d degrees, using Android's convention: 0° points right and
         * angles grow clockwise because y points down.
         */
        private float px(float cx, float rr, float d) {
            return (float) (cx + rr * Math.cos(Math.toRadians(d)));
        }

        private float py(float cy, float rr, float d) {
            return (float) (cy + rr * Math.sin(Math.toRadians(d)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // плавная игла к целевой скорости (экспоненциально, dt по времени кадра, не больше 0.1 с)
            long now = SystemClock.uptimeMillis();
            // On the first frame dt is 1 s, so the factor min(1, 10·dt) is 1 and the needle jumps
            // straight to the target. After that, dt is capped at 0.1 s. For example, at 16 ms per
            // frame with mShown=0 and mSpeed=100, the first eased step moves mShown to 16.
            float dt = mLastFrame == 0 ? 1f : Math.min(0.1f, (now - mLastFrame) / 1000f);
            mLastFrame = now;
            mShown += (mSpeed - mShown) * Math.min(1f, 10f * dt);
            // Snaps to the target once within 0.2 and stops requesting frames; otherwise it
            // schedules another frame so the easing keeps running without new data.
            if (Math.abs(mSpeed - mShown) < 0.2f) mShown = mSpeed;
            else postInvalidateOnAnimation();

            float s = getWidth() / dpf(DESIGN);
            canvas.save();
            canvas.scale(s, s);

            float cx = dpf(58), cy = dpf(58), disc0 = dpf(57), ring0 = dpf(50);
            // The speed arc starts at 150° (lower left) and sweeps 240° clockwise to 30° (lower
            // right), leaving a gap at the bottom for the fuel arc.
            float ang0 = 150f, ang1 = 150f + 240f;

            if (mBg == null) {
                mBg = new RadialGradient(cx, cy, disc0,
                        new int[]{0xA50A0A0E, 0x8C0A0A0E, 0x460A0A0E},
                        new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
                // A SweepGradient covers the full 360°. Rotating it by 150° puts position 0 at the
                // arc's start, so the 240° arc spans gradient positions 0 to 0.667: gold, then
                // orange halfway along, then red at the end. The 0.95→1 blend back to gold falls
                // inside the bottom gap.
                mSweep = new SweepGradient(cx, cy,
                        new int[]{GOLD, ORANGE, RED, RED, GOLD},
                        new float[]{0f, 0.333f, 0.667f, 0.95f, 1f});
                Matrix m = new Matrix();
                m.setRotate(150f, cx, cy);
                mSweep.setLocalMatrix(m);

                disc.set(cx - disc0, cy - disc0, cx + disc0, cy + disc0);
                ring.set(cx - ring0, cy - ring0, cx + ring0, cy + ring0);
            }

            // корпус
            p.setStyle(Paint.Style.FILL);
            p.setShader(mBg);
            canvas.drawOval(disc, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dpf(1f));
            p.setColor(0x1AFFFFFF);
            canvas.drawOval(disc, p);

            // Clamped so speeds above MAX_KMH fill the arc fully instead of running past its end.
            float frac = Math.max(0f, Math.min(1f, mShown / MAX_KMH));
            int speedInt = Math.round(mShown);

            // полоса скорости (фоновая дуга)
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dpf(4.5f));
            p.setColor(0x21FFFFFF);
            canvas.drawArc(ring, ang0, ang1 - ang0, false, p);
            // Skips the coloured arc and its end knob below 0.002 of the scale (under about 0.5
            // km/h), where the round cap would still draw a dot.
            if (frac > 0.002f) {
                p.setShader(mSweep);
                p.setStrokeCap(Paint.Cap.BUTT);
                p.setStrokeWidth(dpf(10f));
                // A wide, faint pass with the same sweep shader draws a glow under the thin,
                // opaque arc drawn next.
                p.setAlpha(46);
                canvas.drawArc(ring, ang0, (ang1 - ang0) * frac, false, p);
                p.setAlpha(255);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(dpf(4.5f));
                canvas.drawArc(ring, ang0, (ang1 - ang0) * frac, false, p);
                p.setShader(null);
                // The knob sits at the current end of the coloured arc: a translucent halo with a
                // solid white dot on top.
                float a = ang0 + (ang1 - ang0) * frac;
                float kx = px(cx, ring0, a), ky = py(cy, ring0, a);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0x59FFFFFF);
                canvas.drawCircle(kx, ky, dpf(4.5f), p);
                p.setColor(0xFFFFFFFF);
                canvas.drawCircle(kx, ky, dpf(2.6f), p);
            }

            // тики и подписи
            p.setStyle(Paint.Style.STROKE);
            tp.setTypeface(tfLabel);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(dpf(6.5f));
            // Produces 25 ticks (0, 10, …, 240). Every 40 km/h is major and gets a longer, thicker
            // tick and a number, so there are 7 labels.
            for (int k = 0; k <= (int) MAX_KMH; k += 10) {
                float a = ang0 + (ang1 - ang0) * k / MAX_KMH;
                boolean major = (k % 40 == 0);
                float rOut = ring0 - dpf(major ? 9f : 6.5f);
                float rIn = ring0 - dpf(4.5f);
                p.setStrokeWidth(dpf(major ? 1.3f : 0.8f));
                int col;
                // Ticks at or below the rounded shown speed are lit, so the lit ticks follow the
                // needle.
                if (k <= speedInt) col = 0xD9FFFFFF;
                else col = major ? 0x73FFFFFF : 0x40FFFFFF;
                p.setColor(col);
                canvas.drawLine(px(cx, rOut, a), py(cy, rOut, a), px(cx, rIn, a), py(cy, rIn, a), p);
                if (major) {
                    float rLab = ring0 - dpf(15f);
                    tp.setColor(0x8CFFFFFF);
                    // drawText's y is the baseline, so +2.3 dp moves the label's visual centre
                    // onto the tick radius.
                    canvas.drawText(String.valueOf(k), px(cx, rLab, a), py(cy, rLab, a) + dpf(2.3f), tp);
                }
            }

            // центральная цифра спидометра + единица
            tp.setTypeface(tfDigits);
            tp.setTextSize(dpf(25f));
            String sv = String.valueOf(speedInt);
            tp.setColor(0x6E000000);
            // The first pass is a dark copy offset 0.6 dp right and down, acting as a drop shadow
            // for the white digits drawn over it.
            canvas.drawText(sv, cx + dpf(0.6f), cy + dpf(8.6f), tp);
            tp.setColor(0xFFFFFFFF);
            canvas.drawText(sv, cx, cy + dpf(8f), tp);

            tp.setTypeface(tfLabel);
            tp.setTextSize(dpf(6.5f));
            tp.setLetterSpacing(0.25f);
            tp.setColor(0x99FFFFFF);
            canvas.drawText("КМ/Ч", cx, cy + dpf(17f), tp);
            // Resets spacing so later text this frame, such as the mileage, and the next frame's
            // labels are not spaced out.
            tp.setLetterSpacing(0f);

            // иконки под цифрой: двигатель | ПРОБЕГ | замок
            float iy = cy + dpf(28.5f);
            // Dim when the engine is off; when it is running, orange if mHealth is below 450,
            // otherwise green.
            int engColor = !mEngine ? 0x59FFFFFF : (mHealth < 450 ? ORANGE : GREEN);
            iconPower(canvas, p, cx - dpf(24f), iy, dpf(4.4f), engColor);
            iconLock(canvas, p, cx + dpf(24f), iy, dpf(4.4f), mLocked ? RED : 0x73FFFFFF, mLocked);

            tp.setTypeface(tfDigits);
            tp.setTextSize(dpf(6.6f));
            tp.setColor(0xCCFFFFFF);
            // mMileage10 is divided by 10 and zero-padded to 8 characters with one decimal. For
            // example, 12345 gives "001234.5", and a negative value is drawn as "000000.0".
            canvas.drawText(String.format(Locale.US, "%08.1f", Math.max(0, mMileage10) / 10.0), cx, iy + dpf(2.4f), tp);

            // ===== бензиновая дуга 60→120° и насос на 136° =====
            float fuelFrac = 0f;
            // fuelFrac stays 0 while mFuel is -1 or mFuelMax is not positive, so no fill is drawn
            // without data; the ratio is clamped to 0..1.
            if (mFuelMax > 0 && mFuel >= 0)
                fuelFrac = Math.max(0f, Math.min(1f, mFuel / (float) mFuelMax));
            // Low is below 20%, but only with valid data, so a missing value does not turn the
            // pump red.
            boolean fuelLow = mFuel >= 0 && mFuelMax > 0 && fuelFrac < 0.20f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dpf(3.0f));
            p.setColor(0x21FFFFFF);
            canvas.drawArc(ring, 60, 60, false, p);                          // подложка 60°
            if (fuelFrac > 0f) {
                p.setColor(fuelLow ? RED : GOLD);
                // The fill always ends at 120° and grows toward 60°. For example, half a tank
                // gives start 90° and sweep 30°.
                canvas.drawArc(ring, 120 - 60 * fuelFrac, 60 * fuelFrac, false, p); // заливка, убывает к 120°
            }
            // The pump icon sits on the ring radius at 136°, just past the fuel arc inside the
            // bottom gap.
            iconPump(canvas, p, px(cx, ring0, 136f), py(cy, ring0, 136f), dpf(3.6f),
                    fuelLow ? RED : 0xB3FFFFFF);

            // Undoes the scale from the start of the frame, so the view's canvas state is left as
            // it was received.
            canvas.restore();
        }
    }

    // ============================ иконки ============================

    /** Двигатель/стартер: дуга 0.85r на 300° с разрывом сверху (12 ч) + короткий вертикальный штрих. */
    static void iconPower(Canvas c, Paint p, float cx, float cy, float r, int color) {
        // All four icon helpers change the Paint passed in (style, cap, width, colour, and join
        // for the pump) and leave it changed, so callers must set what they need afterward.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * 0.32f);
        p.setColor(color);
        float rr = r * 0.85f, yy = cy + r * 0.08f;
        // The sweep from -60° to 240° leaves a 60° gap centred at -90°, straight up. The ring is
        // centred 0.08·r lower than cy so the vertical stroke sits in the gap.
        c.drawArc(new RectF(cx - rr, yy - rr, cx + rr, yy + rr), -60, 300, false, p);
        c.drawLine(cx, cy - r, cx, cy - r * 0.05f, p);
    }

    /** Замок: сплошное тело со скруглением + дужка; closed=true — обе ножки в теле (закрыт). */
    static void iconLock(Canvas c, Paint p, float cx, float cy, float r, int color, boolean closed) {
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float bw = r * 0.85f;
        RectF body = new RectF(cx - bw, cy - r * 0.15f, cx + bw, cy + r * 1.1f);
        c.drawRoundRect(body, r * 0.2f, r * 0.2f, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * 0.28f);
        float aw = r * 0.55f, ar = cx + aw, al = cx - aw;
        // When open, the shackle is shifted right by 0.55·r, so its left end rests on the body's
        // centre line above the body. Only the right leg is drawn, at the shifted position, which
        // leaves the left side hanging open.
        float shift = closed ? 0f : r * 0.55f;
        RectF arcBox = new RectF(al + shift, cy - r * 1.05f, ar + shift, cy + r * 0.25f);
        c.drawArc(arcBox, 180, 180, false, p);
        if (closed) c.drawLine(al, cy - r * 0.4f, al, cy - r * 0.15f, p);
        c.drawLine(ar + shift, cy - r * 0.4f, ar + shift, cy - r * 0.15f, p);
    }

    /** Насос. */
    static void iconPump(Canvas c, Paint p, float cx, float cy, float r, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(r * 0.3f);
        // Tall rounded body outline to the left of centre; the path below draws the hose and
        // nozzle from its right edge.
        c.drawRoundRect(new RectF(cx - r * 0.8f, cy - r, cx + r * 0.3f, cy + r), r * 0.15f, r * 0.15f, p);
        Path arm = new Path();
        arm.moveTo(cx + r * 0.3f, cy - r * 0.2f);
        arm.lineTo(cx + r * 0.75f, cy - r * 0.2f);
        arm.lineTo(cx + r * 0.75f, cy + r * 0.6f);
        arm.lineTo(cx + r * 0.95f, cy + r * 0.6f);
        arm.lineTo(cx + r * 0.95f, cy - r * 0.6f);
        arm.lineTo(cx + r * 0.6f, cy - r * 0.95f);
        c.drawPath(arm, p);
        p.setStyle(Paint.Style.FILL);
        // Filled window near the top of the body, drawn after switching to FILL.
        c.drawRect(cx - r * 0.55f, cy - r * 0.75f, cx + r * 0.05f, cy - r * 0.2f, p);
    }

    /** Фары. */
    static void iconLight(Canvas c, Paint p, float cx, float cy, float r, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        float ox = cx - r * 0.05f;
        Path cone = new Path();
        // Sweeping 180° from 90° takes the left half of an ellipse; close() joins the ends with a
        // straight edge, giving a D-shaped lamp that faces right.
        cone.arcTo(new RectF(ox - r * 0.9f, cy - r * 0.65f, ox + r * 0.9f, cy + r * 0.65f), 90, 180, false);
        cone.close();
        c.drawPath(cone, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * 0.22f);
        // Three beams at -0.48·r, 0 and +0.48·r from the centre, each starting right of the lamp
        // and slanting down by 0.16·r.
        for (int i = -1; i <= 1; i++) {
            float cy2 = cy + i * r * 0.48f;
            c.drawLine(ox + r * 0.28f, cy2, ox + r * 0.98f, cy2 + r * 0.16f, p);
        }
    }

    /** Ограничитель (спидометр со стрелкой). */
    static void iconLimit(Canvas c, Paint p, float cx, float cy, float r, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(r * 0.24f);
        float rr = r * 0.9f, yy = cy + r * 0.12f;
        // Uses the same 150°/240° arc as the gauge, so the icon matches the main dial.
        c.drawArc(new RectF(cx - rr, yy - rr, cx + rr, yy + rr), 150, 240, false, p);
        // The needle points to 300°, upper right on the arc, and is 62% of the arc radius long,
        // with a filled hub at the pivot.
        double rad = Math.toRadians(300);
        double len = rr * 0.62f;
        c.drawLine(cx, yy, (float) (cx + len * Math.cos(rad)),
                (float) (yy + len * Math.sin(rad)), p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, yy, r * 0.17f, p);
    }

    // ===================== видимость =====================

    private void apply() {
        // The speedometer shows only when wanted, not suppressed by a dialog and bind-visible. Any
        // one of them hides it. showView also brings back a view whose hide is still fading.
        boolean want = mWanted && !mSuppressed && mBindVisible;
        // Hiding also collapses the button row first, so the row is closed when the speedometer
        // next appears.
        if (want) showView();
        else if (isShow()) { showButtons(false); hideView(); }
    }

    /** Вызывается с UI-потока. */
    public void setVisible(boolean v) {
        // Each public setter checks the UI thread first, since these fields are read by onDraw
        // without locking.
        UiThread.assertUi("SpeedometerManager.setVisible");
        mWanted = v;
        apply();
    }

    /** Свежие данные автомобиля. */
    public void setInfo(int speed, int fuel, int fuelMax, int mileage10, int health,
                        boolean engine, boolean locked, boolean lights) {
        UiThread.assertUi("SpeedometerManager.setInfo");
        // Compared before the fields are overwritten, so the button tint refresh runs only on a
        // real change in engine, lock or lights.
        boolean btnChanged = engine != mEngine || locked != mLocked || lights != mLights;
        mSpeed = Math.max(0, speed);
        mFuel = fuel; mFuelMax = fuelMax; mMileage10 = mileage10; mHealth = health;
        mEngine = engine; mLocked = locked; mLights = lights;
        if (btnChanged) updateButtons();
        // Redraws only while shown and built; hidden updates are kept in the fields and drawn on
        // the next frame.
        if (isShow() && mGauge != null) mGauge.invalidate();
    }

    /** Диалог поверх окна — скрываем спидометр. */
    public void setSuppressedByDialog(boolean v) {
        UiThread.assertUi("SpeedometerManager.setSuppressedByDialog");
        mSuppressed = v;
        apply();
    }

    /**
     * Sets the third visibility flag and re-evaluates it together with the other two in apply().
     */
    public void setBindVisible(boolean v) {
        UiThread.assertUi("SpeedometerManager.setBindVisible");
        mBindVisible = v;
        apply();
    }
}
