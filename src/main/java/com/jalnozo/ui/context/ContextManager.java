package com.jalnozo.ui.context;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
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

/**
 * Hold-to-open context menu. While the bind panel is visible and no dialog suppresses it,
 * holding a finger still on the game view shows a progress ring at the touch point and then
 * reports the point to the native side via {@code contextPick}. The menu content arrives via
 * {@link #setContext}; the actions are laid out as a ring of buttons around the picked point.
 * <p>
 * Everything runs on the UI thread.
 */
public class ContextManager extends AndroidUI {

    /**
     * FLAG_DISABLED is tested per item in flagsArr. OPEN_NOW is tested in setContext's own flags
     * argument.
     */
    private static final int FLAG_DISABLED = 1;
    private static final int OPEN_NOW = 0x80;

    /**
     * Converts dip to pixels and truncates. For example, at density 2.0, dp(64) gives 128 and
     * dp(14) gives 28.
     */
    private int dp(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, mContext.getResources().getDisplayMetrics());
    }

    // Palette.
    private static final int RED = 0xFFDE1212;
    private static final int DARK = 0xF0321010;
    private static final int PAPER = 0xFFE8DCC3;
    private static final int DISABLED_BG = 0xD0403838;

    /**
     * If loading the font fails, the text falls back to the default bold typeface instead of
     * throwing.
     */
    private Typeface font(int resId) {
        try {
            return ResourcesCompat.getFont(mContext, resId);
        } catch (Throwable t) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    // Current content (mirrors the args of the last setContext).
    private int[] mIds = new int[0];
    private int[] mFlags = new int[0];
    private String[] mLabels = new String[0];
    private String mTitle = "";
    private String mSubtitle = "";

    // Hold-to-open state.
    private static final long HOLD_RING_DELAY = 120L;   // show the ring after this
    private static final long HOLD_PICK = 480L;         // report the pick point after this
    private static final float MOVE_SLOP_DP = 14f;      // finger wandering beyond this cancels the hold

    /**
     * Bound to the main looper, so the hold callbacks run on the UI thread like everything else
     * here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSuppressed = false;
    /**
     * Starts true, so holds work before the bind panel first reports its visibility.
     */
    private boolean mBindVisible = true;
    private boolean mTracking = false;
    private float mDownX;
    private float mDownY;
    private float mPickX;
    private float mPickY;

    // The hold progress ring, shown while the finger holds; fills from HOLD_RING_DELAY to HOLD_PICK.
    private RingView mRing;

    public ContextManager(NvEventQueueActivity activity) {
        super(activity);
    }

    /**
     * Hold-to-open gesture. A single press that stays put for {@link #HOLD_RING_DELAY} shows the
     * progress ring at the touch; at {@link #HOLD_PICK} the touch point is sent to the native side.
     * Moving past {@link #MOVE_SLOP_DP}, lifting the finger, a second finger or a cancel ends the
     * hold. Ignored while suppressed, while the bind panel is hidden, or in the excluded screen
     * regions.
     */
    public void onGameTouch(MotionEvent e, int viewWidth, int viewHeight) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The cancel runs before the checks, so a suppressed or excluded touch still
                // clears a ring or callback left from an earlier hold.
                cancelHold();                       // a fresh touch always resets any stale hold
                if (mSuppressed || !mBindVisible || viewWidth <= 0 || viewHeight <= 0) {
                    return;
                }
                float wx = e.getX();
                float wy = e.getY();
                // Touches in these screen regions never start a hold.
                if (wx < viewWidth * 0.30f && wy > viewHeight * 0.45f) return;
                if (wx > viewWidth * 0.78f && wy > viewHeight * 0.20f) return;
                if (wx < viewWidth * 0.17f && wy < viewHeight * 0.33f) return;
                mDownX = wx;
                mDownY = wy;
                mTracking = true;
                // The two callbacks are timed from the same down event: the ring appears at 120 ms
                // and the pick fires at 480 ms.
                mHandler.postDelayed(mShowRing, HOLD_RING_DELAY);
                mHandler.postDelayed(mPick, HOLD_PICK);
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is measured from the down point, not the previous move, so slow
                // drifting also cancels once it exceeds 14dp in total.
                if (mTracking && Math.hypot(e.getX() - mDownX, e.getY() - mDownY) > dp(MOVE_SLOP_DP)) {
                    cancelHold();
                }
                break;
            // These three cases fall through to the same cancel.
            case MotionEvent.ACTION_POINTER_DOWN:   // second finger => a gesture, not a hold
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                break;
        }
    }

    /**
     * Safe to call repeatedly. Removing callbacks that are not pending does nothing.
     */
    private void cancelHold() {
        mTracking = false;
        mHandler.removeCallbacks(mShowRing);
        mHandler.removeCallbacks(mPick);
        hideRing();
    }

    /**
     * Creates a full-screen FrameLayout root on demand. The ring and the menu share this root.
     */
    private void ensureRoot() {
        if (!isShow()) {
            mView = new FrameLayout(mContext);
            NvEventQueueActivity.getInstance().getAndroidUI().addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Shows the progress ring at the touch point while the hold is still being tracked.
     */
    private final Runnable mShowRing = () -> {
        // Tracking is checked again so the ring cannot appear for a hold that has already ended.
        if (!mTracking) return;
        showRing(mDownX, mDownY);
    };
    // Ends the hold and reports the touch point together with the UI size to the native side.
    private final Runnable mPick = () -> {
        if (!mTracking) return;
        // Tracking is cleared first, so the later ACTION_UP cancel has nothing left to stop.
        mTracking = false;
        hideRing();
        // The pick point is kept so openMenu can centre the ring of actions on it.
        mPickX = mDownX;
        mPickY = mDownY;
        View androidUi = NvEventQueueActivity.getInstance().getAndroidUI();
        float vw = androidUi != null ? androidUi.getWidth() : 0;
        float vh = androidUi != null ? androidUi.getHeight() : 0;
        // If the UI has no size yet, the hold ends silently and no pick is reported.
        if (vw > 0 && vh > 0) {
            NvEventQueueActivity.contextPick(mPickX, mPickY, vw, vh);
        }
    };

    private void showRing(float cx, float cy) {
        ensureRoot();
        // Removes any previous ring so only one is ever attached.
        hideRing();
        mRing = new RingView(mContext);
        int size = dp(64);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        // Centres the ring on the touch. Near an edge the margins can go negative, and the ring is
        // then partly off screen.
        lp.leftMargin = (int) cx - size / 2;
        lp.topMargin = (int) cy - size / 2;
        mView.addView(mRing, lp);
        final RingView ring = mRing;
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // 480 - 120 = 360 ms, so the arc completes exactly when the pick fires.
        a.setDuration(HOLD_PICK - HOLD_RING_DELAY);
        a.addUpdateListener(anim -> {
            // hideRing nulls or a later hold replaces mRing while this animator may still be
            // running, so updates for any ring but this one's are dropped.
            if (mRing == ring) {
                ring.progress = (Float) anim.getAnimatedValue();
                ring.invalidate();
            }
        });
        a.start();
    }

    private void hideRing() {
        if (mRing != null) {
            if (mRing.getParent() != null) {
                ((ViewGroup) mRing.getParent()).removeView(mRing);
            }
        }
        mRing = null;
    }

    /**
     * Clearing the root also detaches the ring, so only the reference needs clearing.
     */
    private void closeMenu() {
        if (isShow()) {
            mView.removeAllViews();
            onDestroyView();
        }
        mRing = null;
    }

    private void openMenu() {
        closeMenu();
        // The menu is closed before these checks, so empty content or a suppressed state leaves
        // nothing on screen.
        if (mIds.length == 0 || mSuppressed || !mBindVisible) {
            return;
        }
        ensureRoot();
        FrameLayout root = (FrameLayout) mView;
        int vw = NvEventQueueActivity.getInstance().getAndroidUI().getWidth();
        int vh = NvEventQueueActivity.getInstance().getAndroidUI().getHeight();

        // Dimmed backdrop; tapping it closes the menu.
        View veil = new View(mContext);
        veil.setBackgroundColor(0x33000000);
        veil.setOnClickListener(v -> closeMenu());
        root.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int n = mIds.length;
        int size = dp(58);
        // The radius grows with the item count: up to 4 items use 78dp, 5 to 6 use 92dp, and more
        // use 104dp.
        int radius = dp(n <= 4 ? 78 : (n <= 6 ? 92 : 104));
        float half = size / 2f;
        // Clamps the centre so the whole ring fits, with 6dp of slack and 18dp at the bottom for
        // captions. For example, at density 1 with 4 items the margin is 78 + 29 + 6 = 113, so a
        // pick at x = 50 gives cx = 113. If the view is narrower than two margins, the outer max
        // wins.
        float cx = Math.max(radius + half + dp(6), Math.min(vw - radius - half - dp(6), mPickX));
        float cy = Math.max(radius + half + dp(6), Math.min(vh - radius - half - dp(18), mPickY));

        // Centre label: title and optional subtitle.
        LinearLayout center = new LinearLayout(mContext);
        center.setOrientation(LinearLayout.VERTICAL);
        center.setGravity(Gravity.CENTER);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(DARK);
        cbg.setCornerRadius(dp(10));
        cbg.setStroke(dp(1), RED);
        center.setBackground(cbg);
        center.setPadding(dp(8), dp(4), dp(8), dp(5));
        TextView ct = new TextView(mContext);
        ct.setText(mTitle);
        ct.setTextColor(Color.WHITE);
        ct.setAllCaps(true);
        ct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        ct.setTypeface(font(R.font.akrobat_extra_bold));
        ct.setMaxWidth(dp(120));
        ct.setSingleLine(true);
        center.addView(ct);
        if (!mSubtitle.isEmpty()) {
            TextView cs = new TextView(mContext);
            cs.setText(mSubtitle);
            cs.setTextColor(PAPER);
            cs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f);
            cs.setSingleLine(true);
            cs.setMaxWidth(dp(120));
            center.addView(cs);
        }
        // Measured unconstrained to get its natural size, so it can be centred on (cx, cy) using
        // margins.
        center.measure(0, 0);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.leftMargin = (int) (cx - center.getMeasuredWidth() / 2f);
        clp.topMargin = (int) (cy - center.getMeasuredHeight() / 2f);
        root.addView(center, clp);

        for (int i = 0; i < n; i++) {
            final int id = mIds[i];
            // A missing flag entry means the item is enabled, and a missing label gives an empty
            // caption. Only ids sets the item count.
            final boolean disabled = i < mFlags.length && (mFlags[i] & FLAG_DISABLED) != 0;
            // Item 0 sits at the top (-90°) and the rest follow clockwise at equal steps. With 4
            // items they land at the top, right, bottom and left.
            double ang = Math.toRadians(-90 + (360.0 * i / n));
            float ix = (float) (cx + radius * Math.cos(ang));
            float iy = (float) (cy + radius * Math.sin(ang));

            // Each action is a round glyph button with its caption below; the whole item is the
            // click target.
            LinearLayout item = new LinearLayout(mContext);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView puck = new TextView(mContext);
            puck.setText(glyph(id));
            puck.setGravity(Gravity.CENTER);
            puck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f);
            puck.setTextColor(Color.WHITE);
            GradientDrawable pbg = new GradientDrawable();
            pbg.setShape(GradientDrawable.OVAL);
            pbg.setColor(disabled ? DISABLED_BG : DARK);
            pbg.setStroke(dp(2), disabled ? 0xFF6F6969 : RED);
            puck.setBackground(pbg);
            item.addView(puck, new LinearLayout.LayoutParams(size, size));

            TextView cap = new TextView(mContext);
            cap.setText(i < mLabels.length ? mLabels[i] : "");
            cap.setTextColor(disabled ? 0xFFAAAAAA : Color.WHITE);
            cap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            cap.setAllCaps(true);
            cap.setTypeface(font(R.font.akrobat_extra_bold));
            cap.setShadowLayer(4, 0, 1, 0xFF000000);
            cap.setGravity(Gravity.CENTER);
            cap.setMaxWidth(dp(86));
            item.addView(cap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (disabled) {
                // A disabled item still closes the menu but reports nothing.
                item.setOnClickListener(v -> closeMenu());
            } else {
                item.setOnClickListener(v -> {
                    closeMenu();
                    // Group 3 carries the action id. The menu is closed before reporting, so the
                    // report never reaches a menu that is still open.
                    NvEventQueueActivity.clickInterfaceId(3, id);
                });
            }

            item.measure(0, 0);
            FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ilp.leftMargin = (int) (ix - item.getMeasuredWidth() / 2f);
            // Offsetting by half the puck height puts the puck centre on the ring, with the
            // caption hanging below it.
            ilp.topMargin = (int) (iy - half);
            root.addView(item, ilp);

            // Staggered pop-in around the ring.
            item.setScaleX(0.6f);
            item.setScaleY(0.6f);
            item.setAlpha(0f);
            // Each item starts 15 ms after the previous one. With 8 items, the last starts at 105
            // ms.
            item.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(120)
                    .setStartDelay(i * 15L).start();
        }
    }

    // Maps an action id to the glyph shown on its button; unknown ids get a bullet.
    private static String glyph(int actionId) {
        switch (actionId) {
            case 1: return "\uD83D\uDD11";
            case 2: case 3: return "\uD83E\uDDF3";
            case 4: return "\u2699";
            case 5: return "\uD83D\uDCA1";
            case 6: return "\u23F1";
            case 7: return "\uD83D\uDCC4";
            case 100: return "\uD83D\uDC4B";
            case 101: return "\uD83E\uDEAA";
            case 102: return "\uD83D\uDCB5";
            case 103: return "\uD83D\uDCC3";
            case 104: return "\u2695";
            case 105: return "\uD83D\uDC8B";
            case 106: return "\uD83D\uDCC2";
            case 107: return "\u2605";
            case 108: return "\uD83D\uDC51";
            case 109: return "\uD83D\uDEE0";
            case 110: return "\uD83D\uDCDE";
            case 111: return "\u22EF";
            case 300: return "\u26D3";
            case 301: return "\uD83D\uDD13";
            case 302: return "\uD83D\uDD0D";
            case 303: return "\uD83E\uDD1D";
            case 304: return "\uD83D\uDE93";
            case 305: return "\uD83D\uDD12";
            case 306: return "\uD83E\uDDFE";
            case 307: return "\uD83D\uDEA8";
            case 308: return "\u2705";
            case 309: return "\uD83D\uDCDB";
            case 310: return "\u26A1";
            case 311: return "\uD83C\uDFAD";
            case 312: return "\uD83E\uDEAA";
            case 313: return "\uD83C\uDFC3";
            case 314: return "\uD83D\uDCCD";
            case 315: return "\uD83E\uDEA2";
            case 316: return "\u2702";
            case 320: return "\uD83D\uDC8A";
            case 321: return "\uD83D\uDCCB";
            case 322: case 323: return "\uD83D\uDC89";
            case 330: return "\u2696";
            case 340: return "\uD83C\uDF99";
            case 350: return "\u2795";
            case 351: return "\u2796";
            case 352: return "\u2B06";
            case 353: return "\uD83D\uDC54";
            case 354: return "\u26A0";
            case 355: return "\u2714";
            case 356: return "\uD83D\uDDDD";
            case 357: return "\uD83D\uDEAB";
            case 358: return "\u21A9";
            default: return "\u2022";
        }
    }

    /**
     * Stores the current menu content. The menu opens from a hold, or immediately when
     * {@code flags} has the OPEN_NOW bit set.
     */
    public void setContext(int flags, String title, String subtitle,
                           int[] ids, int[] flagsArr, String[] labels) {
        UiThread.assertUi("ContextManager.setContext");
        // The arrays are kept by reference and not copied. A caller changing them afterwards
        // affects the next openMenu.
        mTitle = title;
        mSubtitle = subtitle;
        mIds = ids;
        mFlags = flagsArr;
        mLabels = labels;
        if ((flags & OPEN_NOW) != 0) {
            openMenu();
        }
    }

    public void clearContext() {
        UiThread.assertUi("ContextManager.clearContext");
        closeMenu();
    }

    /**
     * Hides the context UI and blocks new holds while a dialog is open.
     */
    public void setSuppressedByDialog(boolean suppressed) {
        UiThread.assertUi("ContextManager.setSuppressedByDialog");
        // Lifting the suppression does not reopen the menu. A new hold or setContext call is
        // needed.
        mSuppressed = suppressed;
        if (suppressed) {
            cancelHold();
            closeMenu();
        }
    }

    /**
     * Tracks the bind panel's visibility. Hiding the panel cancels a running hold and closes an
     * open menu; the menu is never reopened automatically.
     */
    public void setBindVisible(boolean visible) {
        UiThread.assertUi("ContextManager.setBindVisible");
        mBindVisible = visible;
        if (!visible) {
            cancelHold();
            closeMenu();
        }
    }

    // Paints the progress arc while the hold ring is active.
    private static class RingView extends View {
        private final Paint p;
        float progress = 0f;

        RingView(Context c) {
            super(c);
            p = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke width is 9% of the width, and the stroke is centred on an oval inset by
            // the same amount, so it stays inside the view. The height is taken from the width, so
            // the view must be square.
            float pad = getWidth() * 0.09f;
            RectF r = new RectF(pad, pad, getWidth() - pad, getWidth() - pad);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(pad);
            p.setColor(0x66000000);
            canvas.drawOval(r, p);
            p.setColor(PAPER);
            // The arc starts at 12 o'clock and sweeps clockwise by 360 * progress degrees over the
            // dim full circle.
            canvas.drawArc(r, -90, 360f * progress, false, p);
        }
    }
}
