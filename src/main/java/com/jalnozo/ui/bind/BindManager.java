/*
 * Builds a full-screen overlay of shortcut buttons and reports each tap to the native side through
 * clickInterfaceId with group 1 and a per-button code. Two flags decide whether the overlay is
 * shown: showBindPanel sets the requested state and setSuppressedByDialog sets the dialog state.
 * Both then call applyVisibility and pass their value to the context and speedometer managers when
 * those exist. The panel button shows or hides the y, n and h buttons together, and the
 * m_bKeysStatus field holds that state.
 */
package com.jalnozo.ui.bind;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnozo.AndroidUI;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.BindAnimator;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

public class BindManager extends AndroidUI {

    private ConstraintLayout bind_panel;
    private ConstraintLayout bind_menu;
    private ImageButton button_panel;
    private ImageButton button_alt;
    private ImageButton button_tab;
    private ImageButton button_y;
    private ImageButton button_n;
    private ImageButton button_h;
    private ImageButton button_menu;

    public BindManager(NvEventQueueActivity activity) {
        super(activity);
    }

    private boolean m_bKeysStatus = false;
    private boolean m_bRequestedVisible = false;
    private boolean m_bSuppressedByDialog = false;

    @Override
    public void onCreateView() {
        // Returning early when the view is already shown keeps a second panel from being inflated
        // and added on top of the first.
        if (isShow()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) NvEventQueueActivity.getInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mView = (ViewGroup) inflater.inflate(R.layout.bind_panel, null);
        // The panel covers the whole UI layer.
        NvEventQueueActivity.getInstance().getAndroidUI().addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Rewrites the params that addView assigned so the panel is centred. The cast requires the
        // UI layer to produce FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        mView.setLayoutParams(params);
        bind_panel = mView.findViewById(R.id.bind_panel);
        bind_menu = mView.findViewById(R.id.bind_menu);
        button_panel = mView.findViewById(R.id.button_view_panel);
        button_alt = mView.findViewById(R.id.button_view_alt);
        button_tab = mView.findViewById(R.id.button_view_tab);
        button_y = mView.findViewById(R.id.button_view_y);
        button_n = mView.findViewById(R.id.button_view_n);
        button_h = mView.findViewById(R.id.button_view_h);
        button_menu = mView.findViewById(R.id.button_view_menu);
        // The initial visibility comes from the field rather than a constant. m_bKeysStatus starts
        // false, so y, n and h are hidden at first, but a view built again after a toggle keeps
        // the toggled state.
        button_y.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
        button_n.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
        button_h.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
        button_panel.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_panel));
        button_panel.setOnClickListener((View view) -> {
            // One flag drives all three buttons, so they always appear or disappear together.
            m_bKeysStatus = !m_bKeysStatus;
            button_y.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
            button_n.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
            button_h.setVisibility(m_bKeysStatus ? View.VISIBLE : View.GONE);
        });
        button_alt.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_alt));
        // Codes run 1 to 6 in the order alt, tab, y, n, h, menu, all in group 1. Changing a number
        // changes which action the native side receives.
        button_alt.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 1));
        button_tab.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_tab));
        button_tab.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 2));
        button_y.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_y));
        button_y.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 3));
        button_n.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_n));
        button_n.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 4));
        button_h.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_h));
        button_h.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 5));
        button_menu.setOnTouchListener(new BindAnimator(NvEventQueueActivity.getInstance(), button_menu));
        button_menu.setOnClickListener((View view) -> NvEventQueueActivity.clickInterfaceId(1, 6));
    }

    /**
     * Records the requested bind-panel visibility and applies it. Passes the same value to
     * setBindVisible of the context and speedometer managers, when they exist.
     */
    public void showBindPanel(boolean show) {
        // The request is stored before applying, so a dialog that ends later can restore it. For
        // example, showBindPanel(true) during a dialog leaves the panel hidden until the
        // suppression clears.
        m_bRequestedVisible = show;
        applyVisibility();
        if (NvEventQueueActivity.contextManager != null) {
            NvEventQueueActivity.contextManager.setBindVisible(show);
        }
        if (NvEventQueueActivity.speedometerManager != null) {
            NvEventQueueActivity.speedometerManager.setBindVisible(show);
        }
    }

    /**
     * Marks the bind panel as suppressed by an open dialog, so it stays hidden regardless of
     * {@link #showBindPanel}. Passes the state on to the context and speedometer managers.
     * Must be called on the UI thread.
     */
    public void setSuppressedByDialog(boolean suppressed) {
        UiThread.assertUi("BindManager.setSuppressedByDialog");
        // Repeating the current value returns at once, with no re-apply and no forwarding to the
        // other managers.
        if (m_bSuppressedByDialog == suppressed) {
            return;
        }
        m_bSuppressedByDialog = suppressed;
        applyVisibility();
        if (NvEventQueueActivity.contextManager != null) {
            NvEventQueueActivity.contextManager.setSuppressedByDialog(suppressed);
        }
        if (NvEventQueueActivity.speedometerManager != null) {
            NvEventQueueActivity.speedometerManager.setSuppressedByDialog(suppressed);
        }
    }

    /**
     * The panel shows in one case only: requested true and suppressed false. The other three
     * combinations hide it. For example, requested true with suppressed true hides it, and calling
     * setSuppressedByDialog(false) then shows it.
     */
    private void applyVisibility() {
        if (m_bRequestedVisible && !m_bSuppressedByDialog) {
            super.showView();
        } else {
            super.hideView();
        }
    }
}
