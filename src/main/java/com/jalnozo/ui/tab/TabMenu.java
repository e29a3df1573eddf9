/*
 * Shows an overlay that lists players, with a live search box and a player count. onCreateView
 * inflates the layout once, creates mPlayerList and hands it to a TabAdapter.
 * SetInterfaceTabMenuAdd and SetInterfaceTabMenuPlayersText assert the UI thread and do nothing
 * until onCreateView has run. Each edit in the search field re-runs filter over the full list, and
 * a scroll listener advances a page counter when the last row comes into view. Closing goes
 * through NvEventQueueActivity, and showing or hiding goes through the AndroidUI base class.
 */
package com.jalnozo.ui.tab;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnozo.AndroidUI;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.ui.tab.adapters.TabAdapter;
import com.jalnozo.ui.tab.adapters.TabItem;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

import java.util.ArrayList;

/**
 * Player list overlay. mPlayerList holds every added player, and filter() passes the matching
 * subset to the adapter.
 */
public class TabMenu extends AndroidUI {

  RecyclerView recyclerView;
  TextView players_text;
  TextView players_text_2;
  ImageButton btn_exit;
  TabAdapter adapter;

  ArrayList<Integer> tabId = null;
  ArrayList<String> tabNickname = null;
  ArrayList<Integer> tabLevel = null;
  ArrayList<Integer> tabPing = null;
  ArrayList<Integer> tabBgType = null;
  private ArrayList<TabItem> mPlayerList;

  private boolean isLoading = false;
  private boolean isLastPage = false;
  private int currentPage = 1;

  /**
   * Paging only advances currentPage and refreshes the adapter. isLoading is set and cleared
   * within this one call, so it is true only while the method runs.
   */
  private void loadMoreItems() {
    isLoading = true;
    currentPage++;

    adapter.notifyDataSetChanged();

    isLoading = false;
  }

  public boolean isLoading() { return isLoading; }

  public boolean isLastPage() {
    return isLastPage;
  }

  public TabMenu(NvEventQueueActivity context) {
    super(context);
  }

  @Override
  public void onCreateView() {
    // Skipped while the overlay is visible, so such a call neither adds a second layout nor
    // replaces the lists.
    if (!isShow()) {
      LayoutInflater inflater =
          (LayoutInflater)
              NvEventQueueActivity.getInstance()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mView = (ViewGroup) inflater.inflate(R.layout.tab_menu, null);

      // Added at wrap-content size, then the parameters are replaced so the overlay fills the
      // parent and is centred.
      NvEventQueueActivity.getInstance().getAndroidUI().addView(mView, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
      layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
      layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
      layoutParams.gravity = Gravity.CENTER;
      mView.setLayoutParams(layoutParams);

      recyclerView = mView.findViewById(R.id.recyclerView);
      players_text = mView.findViewById(R.id.textView15);
      players_text_2 = mView.findViewById(R.id.textView30);
      btn_exit = mView.findViewById(R.id.imageButton);
      EditText et_search = mView.findViewById(R.id.editTextTextPersonName);

      // data to populate the RecyclerView with
      tabId = new ArrayList<Integer>();
      tabNickname = new ArrayList<String>();
      tabLevel = new ArrayList<Integer>();
      tabBgType = new ArrayList<Integer>();
      tabPing = new ArrayList<Integer>();

      // mPlayerList stays the full list of added players; filter builds a separate subset from it
      // and does not change it.
      mPlayerList = new ArrayList<>();
      // set up the RecyclerView
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
      linearLayoutManager.setReverseLayout(false);
      recyclerView.setLayoutManager(linearLayoutManager);

      adapter = new TabAdapter(mPlayerList);
      recyclerView.setAdapter(adapter);

      recyclerView.addOnScrollListener(
          new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
              LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
              int visibleItemCount = lm.getChildCount();
              int totalItemCount = lm.getItemCount();
              int firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

              if (!isLoading() && !isLastPage()) {
                // Fires when the last visible row reaches the end, e.g. 10 visible rows starting
                // at position 40 of 50 give 50 >= 50. A first position of -1, reported when no row
                // is visible, never triggers it.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    && firstVisibleItemPosition >= 0) {

                  loadMoreItems();
                }
              }
            }
          });

      et_search.addTextChangedListener(
          new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
              // Runs after every edit, including deletions, so clearing the field sends every
              // player back to the adapter.
              filter(s.toString());
            }
          });

      // OnClick Close event
      btn_exit.setOnClickListener(
          view -> {
            NvEventQueueActivity.clickInterfaceClose(0);
          });
    }
  }

  private void filter(String text) {
    // new array list that will hold the filtered data
    ArrayList<TabItem> filteredlist = new ArrayList<>();

    // looping through existing elements
    for (TabItem item : mPlayerList) {
      // Underscores count as spaces on both sides and case is ignored, so "john_d" matches
      // "John_Doe". An empty query matches every player, since any string contains "".
      text = text.replace('_', ' ');
      String nickname = item.getNickname().replace('_', ' ');

      // checking if the entered string matched with any item of our recycler view.
      if (nickname.toLowerCase().contains(text.toLowerCase())) {
        // if the item is matched we are
        // adding it to our filtered list.
        filteredlist.add(item);
      }
    }

    // passing the filtered list to our adapter class.
    adapter.filterList(filteredlist);
  }

  public void SetInterfaceTabMenuPlayersText(int player_count, int max_count) {
    UiThread.assertUi("TabMenu.SetInterfaceTabMenuPlayersText");
    if (players_text == null || players_text_2 == null) return;
    // E.g. 25 and 100 are shown as "25" and "/100" in two separate views.
    players_text.setText(player_count + "");
    players_text_2.setText("/" + max_count);
  }

  public void SetInterfaceTabMenuAdd(
      Integer id, String nickname, int level, int ping, int is_admin) {
    UiThread.assertUi("TabMenu.SetInterfaceTabMenuAdd");

    // Before onCreateView the list and adapter are null, so players sent then are dropped.
    if (mPlayerList == null || adapter == null) return;
    // The player is appended to the full list only; filter is not re-run here, so a search typed
    // earlier is not applied again.
    mPlayerList.add(new TabItem(mContext, id, nickname, level, ping, is_admin));
    adapter.notifyDataSetChanged();
  }

  /**
   * true shows the overlay and false hides it, both through the AndroidUI base class.
   */
  public void SetInterfaceTabMenu(boolean status) {
    if (status) {
      super.showView();
    } else {
      super.hideView();
    }
  }
}
