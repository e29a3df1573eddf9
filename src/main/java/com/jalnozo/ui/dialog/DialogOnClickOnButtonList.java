/*
 * Handles a click on one column of buttons in a dialog list. On Android M and later, it animates
 * that column's background tint in every row of root.contentLinearList to a fixed highlight colour
 * over 300 ms. It fades every other button in each row to a translucent tint and records the
 * column in root.selectedItem. Each row is read as a LinearLayout whose children are the buttons.
 */
package com.jalnozo.ui.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

class DialogOnClickOnButtonList implements View.OnClickListener {

  /**
   * Zero-based child index of the clicked button, used as the same column in every row.
   */
  public int IDButton;
  public DialogWindow root;

  public DialogOnClickOnButtonList(DialogWindow root, int IDButton) {
    this.root = root;
    this.IDButton = IDButton;
  }

  public void onClick(View v) {
    // Below Android M the click does nothing: no tint changes and selectedItem is not updated.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (int i = 0; i < root.contentLinearList.getChildCount(); i++) {
        final LinearLayout nowLinear = (LinearLayout) root.contentLinearList.getChildAt(i);
        // A row with fewer than IDButton+1 children gets no highlight, e.g. IDButton 3 in a row of
        // 3 buttons, but its other buttons are still faded below.
        if (nowLinear.getChildCount() > IDButton) {
          // The animation starts from the button's current tint, so a click during a running fade
          // continues from the colour shown at that moment.
          int colorFrom = nowLinear
              .getChildAt(IDButton)
              .getBackgroundTintList()
              .getDefaultColor();
          int colorTo = Color.parseColor("#DE1212");

          ValueAnimator colorAnimation =
              ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
          colorAnimation.setDuration(300);
          colorAnimation.addUpdateListener(
              new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                  nowLinear
                      .getChildAt(IDButton)
                      .setBackgroundTintList(ColorStateList.valueOf((Integer) animator.getAnimatedValue()));
                }
              });

          colorAnimation.start();
        }

        root.selectedItem = IDButton;

        // Fade every other button back to the translucent default tint
        for (int z = 0; z < nowLinear.getChildCount(); z++) {
          if (z != IDButton) {
            int colorFrom =
                nowLinear
                    .getChildAt(z)
                    .getBackgroundTintList()
                    .getDefaultColor();
            // ARGB with alpha 0x40 (64 of 255) over black, a dark and mostly transparent tint.
            int colorTo = 0x40000000;

            ValueAnimator colorAnimation =
                ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(300);

            // The anonymous listener cannot capture the changing loop variable, so its value is
            // copied into a final local.
            final int idZ = z;
            colorAnimation.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {

                  @Override
                  public void onAnimationUpdate(ValueAnimator animator) {
                    nowLinear
                        .getChildAt(idZ)
                        .setBackgroundTintList(ColorStateList.valueOf((Integer) animator.getAnimatedValue()));
                  }
                });

            colorAnimation.start();
          }
        }
      }
    }
  }
}
