/*
 * Builds and drives a full-screen player menu. onCreateView inflates the layout once, attaches it
 * to the activity's UI container and wires a four-column RecyclerView to PlayerMenuAdapter over
 * three parallel lists. The Set methods clear those lists, append items and set the heading, and
 * all but SetInterfacePlayerMenu assert the UI thread. The adapter holds the same list objects, so
 * each change only needs notifyDataSetChanged. Item taps and the exit button are forwarded to
 * NvEventQueueActivity.
 */
package com.jalnozo.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnozo.AndroidUI;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

import java.util.ArrayList;

public class MenuPlayerManager extends AndroidUI implements PlayerMenuAdapter.ItemClickListener {
  private ArrayList<String> menu_text;
  private ArrayList<String> menu_color_icon;
  private ArrayList<Integer> menu_icon_id;
  private RecyclerView rvMenuPlayer;
  private TextView tv_head_text;
  private PlayerMenuAdapter playerMenuAdapter;
  private ImageButton btn_exit;

  public MenuPlayerManager(NvEventQueueActivity context) {
    super(context);
  }

  @Override
  public void onCreateView() {
    // Inflation is skipped while the menu is showing, so a repeated call does not add a second
    // copy of the layout.
    if (!isShow()) {
      LayoutInflater inflater =
          (LayoutInflater)
              NvEventQueueActivity.getInstance()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mView = (ViewGroup) inflater.inflate(R.layout.menu_player, null);

      // The view is added first so that it gets FrameLayout.LayoutParams, which are then reset to
      // fill the parent and centre the view.
      NvEventQueueActivity.getInstance()
          .getAndroidUI()
          .addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
      layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
      layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
      layoutParams.gravity = Gravity.CENTER;
      mView.setLayoutParams(layoutParams);

      rvMenuPlayer = mView.findViewById(R.id.rvMenuPlayer);
      tv_head_text = mView.findViewById(R.id.textView43);
      // Initialize arrays

      menu_text = new ArrayList<String>();
      menu_icon_id = new ArrayList<Integer>();
      menu_color_icon = new ArrayList<String>();

      // Set up RecyclerView with adapter
      playerMenuAdapter = new PlayerMenuAdapter(mView.getContext(), menu_text, menu_icon_id, menu_color_icon);
      playerMenuAdapter.setClickListener(this);
      rvMenuPlayer.setLayoutManager(new GridLayoutManager(mView.getContext(), 4, GridLayoutManager.VERTICAL, false)); // 4 элемента по горизонтали
      rvMenuPlayer.setAdapter(playerMenuAdapter);

      btn_exit = mView.findViewById(R.id.imageButton62);
      btn_exit.setOnClickListener(
          view -> {
            NvEventQueueActivity.clickInterfaceClose(1);
          });
    }
  }

  public void SetInterfacePlayerMenuClearRecycle(boolean add) {
    UiThread.assertUi("MenuPlayerManager.SetInterfacePlayerMenuClearRecycle");
    Log.i("MenuPlayerManager","SetInterfacePlayerMenuClearRecycle");
    // Before onCreateView has run the lists are null and the call is ignored.
    if (menu_text == null || menu_icon_id == null || menu_color_icon == null) return;
    menu_text.clear();
    menu_icon_id.clear();
    menu_color_icon.clear();
    // The grid's child views are removed directly, in addition to notifying the adapter of the now
    // empty lists.
    rvMenuPlayer.removeAllViews();
    playerMenuAdapter.notifyDataSetChanged();
  }

  public void SetInterfacePlayerMenuAddItem(int icon_id, String color_icon, String text_menu){
    UiThread.assertUi("MenuPlayerManager.SetInterfacePlayerMenuAddItem");
    Log.i("MenuPlayerManager","icon_id: "+icon_id+" | color_bg:  | color_icon:  | text_menu: "+text_menu);
    // Items sent before onCreateView are dropped. All three lists grow together, so index i
    // describes the same item in each.
    if (menu_text == null || menu_icon_id == null || menu_color_icon == null) return;
    menu_text.add(text_menu);
    menu_icon_id.add(icon_id);
    menu_color_icon.add(color_icon);
    playerMenuAdapter.notifyDataSetChanged();
  }



  public void SetInterfacePlayerMenuHead(String text_color, String text) {
    UiThread.assertUi("MenuPlayerManager.SetInterfacePlayerMenuHead");
    if (tv_head_text != null) {
      // text_color comes without '#', e.g. "FF8800" becomes "#FF8800". Color.parseColor throws
      // IllegalArgumentException for text it cannot read.
      tv_head_text.setTextColor(Color.parseColor("#" + text_color));
      tv_head_text.setText(text);
    }
  }

  public void SetInterfacePlayerMenu(boolean status) {
    if (status) {
      super.showView();
    } else {
      super.hideView();
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    Log.i("MenuPlayerManager", "click: " + position);
    // A row clicked while a layout update is pending has no position yet.
    if (position == RecyclerView.NO_POSITION) return;
    // Positions are sent one-based: the first cell, position 0, is reported as 1.
    NvEventQueueActivity.clickInterfaceId(0, position+1);
  }
}
