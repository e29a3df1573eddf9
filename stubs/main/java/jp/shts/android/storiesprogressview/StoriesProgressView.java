// Stand-in for the StoriesProgressView library (not served): one progress bar per story, the current
// one filled over the story duration; the listener hears next, previous and completion.
package jp.shts.android.storiesprogressview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Lays out one equal-width horizontal bar per story and fills the current one linearly from 0 to
 * 1000 over the story duration with a ValueAnimator; when a fill ends, skip moves to the next bar
 * or, after the last one, stops the animator and calls onComplete, while reverse empties the
 * current bar and replays the one before it.
 */
public class StoriesProgressView extends LinearLayout {

    public interface StoriesListener {
        void onNext();
        void onPrev();
        void onComplete();
    }

    private static final int MAX = 1000;
    private long mDuration = 2000L;
    private int mCurrent = -1;
    private StoriesListener mListener;
    private ValueAnimator mAnimator;

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(4, 0, 4, 0);
            addView(bar, lp);
        }
    }

    public void setStoryDuration(long duration) {
        mDuration = duration;
    }

    public void setStoriesListener(StoriesListener listener) {
        mListener = listener;
    }

    public void startStories() {
        play(0);
    }

    /** Fills the current bar and moves to the next story, or completes after the last one. */
    public void skip() {
        if (mCurrent < 0 || mCurrent >= getChildCount()) return;
        bar(mCurrent).setProgress(MAX);
        if (mCurrent + 1 < getChildCount()) {
            play(mCurrent + 1);
            if (mListener != null) mListener.onNext();
        } else {
            stop();
            if (mListener != null) mListener.onComplete();
        }
    }

    /** Empties the current bar and goes back one story; on the first story it restarts it. */
    public void reverse() {
        if (mCurrent < 0 || mCurrent >= getChildCount()) return;
        bar(mCurrent).setProgress(0);
        int prev = Math.max(0, mCurrent - 1);
        bar(prev).setProgress(0);
        play(prev);
        if (mListener != null) mListener.onPrev();
    }

    public void destroy() {
        stop();
    }

    private ProgressBar bar(int i) {
        return (ProgressBar) getChildAt(i);
    }

    private void stop() {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void play(int index) {
        stop();
        mCurrent = index;
        if (index >= getChildCount()) return;
        final ProgressBar bar = bar(index);
        mAnimator = ValueAnimator.ofInt(0, MAX);
        mAnimator.setDuration(mDuration);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(a -> bar.setProgress((Integer) a.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                skip();
            }
        });
        mAnimator.start();
    }
}
