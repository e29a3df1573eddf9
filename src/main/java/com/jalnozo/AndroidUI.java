/*
 * Base for overlays that fade in and out on the activity's UI thread. Subclasses build mView in
 * onCreateView, isShow simply means mView is non-null, and onDestroyView detaches and clears it.
 * While a fade-out runs, the view carries a tag under R.id.all_view, so a second hide is ignored
 * and a show during the fade rebuilds the view instead.
 */
package com.jalnozo;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewPropertyAnimator;

import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

abstract public class AndroidUI {
    public static int durationUI = 50;
    public NvEventQueueActivity mContext;
    /**
     * Null whenever hidden; onCreateView must assign it, or transactionShow fails on the null
     * view.
     */
    protected ViewGroup mView;

    public AndroidUI(NvEventQueueActivity context) {
        mContext = context;
    }

    public boolean isShow() {
        return mView != null;
    }

    public void showView() {
        mContext.runOnUiThread(() -> {
            UiThread.assertUi("AndroidUI.showView");
            if (!isShow()) {
                onCreateView();
                transactionShow().start();
            } else {
                // A pending hide is in progress: cancel it and rebuild the view
                if (mView.getTag(R.id.all_view) != null) {
                    // The old view still carries the hide tag, so it is discarded, and the view
                    // built by onCreateView starts without that tag.
                    mView.animate().cancel();
                    mView.clearAnimation();
                    onDestroyView();
                    onCreateView();
                    transactionShow().start();
                }
            }
        });
    }

    public void hideView() {
        mContext.runOnUiThread(() -> {
            UiThread.assertUi("AndroidUI.hideView");
            if (isShow() && mView.getTag(R.id.all_view) == null) {
                final ViewGroup fadingView = mView;
                mView.setTag(R.id.all_view, "tag's");
                transactionHide().withEndAction(() -> {
                    // Compared with fadingView because showView may have rebuilt mView during the
                    // fade, and destroying then would remove the new view.
                    if (mView == fadingView) {
                        if (mView != null && mView.getParent() != null) {
                            mView.post(() -> {
                                // Checked again because the posted runnable runs later, after
                                // another show could have replaced mView.
                                if (mView == fadingView) {
                                    if (mView != null && mView.getParent() != null) {
                                        onDestroyView();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });
    }

    public ViewPropertyAnimator transactionShow() {
        Log.i("AndroidUi", "transactionShow();");
        // Resetting alpha to 0 makes every show a full fade from transparent, even if a fade was
        // mid-way.
        mView.clearAnimation();
        mView.setAlpha(0.0f);
        mView.setVisibility(View.VISIBLE);
        return mView.animate().alpha(1.0f).setDuration(durationUI);
    }

    public ViewPropertyAnimator transactionHide() {
        Log.i("AndroidUi", "transactionHide();");
        mView.clearAnimation();
        mView.setAlpha(1.0f);
        mView.setVisibility(View.VISIBLE);
        return mView.animate().alpha(0.0f).setDuration(durationUI);
    }

    public void onCreateView() {
        UiThread.assertUi("AndroidUI.onCreateView");
        if (!isShow()) {
            System.out.println("Define your own onCreateView");
        }
    }

    public void onDestroyView() {
        UiThread.assertUi("AndroidUI.onDestroyView");

        if (isShow()) {
            // A view with no parent is not removed, so this only clears mView.
            if (mView.getParent() != null) {
                ((ViewManager) mView.getParent()).removeView(mView);
            }
        }
        mView = null;
    }
}
