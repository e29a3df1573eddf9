/*
 * Binds TabItem rows into the item_tab layout of a RecyclerView, showing id, nickname in the
 * item's precomputed colour, level and ping as text. The adapter keeps whichever list it was last
 * given, from the constructor or from filterList, and reads it on every count and bind.
 */
package com.jalnozo.ui.tab.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.core.R;

import java.util.ArrayList;

/** Player rows of the tab menu: id, nickname (admins coloured), level, ping. */
public class TabAdapter extends RecyclerView.Adapter<TabAdapter.ViewHolder> {
    /**
     * The caller's list itself is kept, not a copy, so getItemCount and onBindViewHolder read
     * exactly what was last passed in.
     */
    private ArrayList<TabItem> mItems;

    public TabAdapter(ArrayList<TabItem> items) {
        mItems = items;
    }

    /** Shows the given list instead of the current one, e.g. the search result. */
    public void filterList(ArrayList<TabItem> filtered) {
        mItems = filtered;
        // Every visible row is rebound, since the new list can differ at any position; without
        // this the view keeps drawing rows of the old list.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params apply.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TabItem item = mItems.get(position);
        // Numbers go through String.valueOf because setText with a bare int would be read as a
        // string resource id.
        holder.id.setText(String.valueOf(item.getId()));
        holder.nickname.setText(item.getNickname());
        holder.nickname.setTextColor(item.getColor());
        holder.level.setText(String.valueOf(item.getLevel()));
        holder.ping.setText(String.valueOf(item.getPing()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView id;
        final TextView nickname;
        final TextView level;
        final TextView ping;

        ViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.tabItemId);
            nickname = itemView.findViewById(R.id.tabItemNickname);
            level = itemView.findViewById(R.id.tabItemLevel);
            ping = itemView.findViewById(R.id.tabItemPing);
        }
    }
}
