/*
 * Fills a list of story cards from the parallel arrays held in Config: the row at position p shows
 * storyTitle[p] and storyBitmap[p], and the row count comes from Config.storyCount, so both arrays
 * need at least that many entries. Tapping a row records its position in Config and then passes a
 * new StoriesActivity to Utils.changeActivity.
 */
package com.gardevia.game.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.activity.StoriesActivity;
import com.gardevia.game.utils.Utils;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Событие нажатия.
        holder.mView.setOnClickListener(v -> {
            // The position is stored before the switch so the story screen can tell which story
            // was picked; the switch itself is posted to the UI thread of Config.currentContext.
            Config.currentStoryPos = position;
            Config.currentContext.runOnUiThread(() -> {
                Utils.changeActivity(new StoriesActivity());
            });
        });
        holder.mTitle.setText(Config.storyTitle[position]);
        holder.mBackground.setImageBitmap(Config.storyBitmap[position]);
    }

    @Override
    public int getItemCount() {
        return Config.storyCount;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mBackground;
        public TextView mTitle;

        public View mView;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            mTitle = v.findViewById(R.id.tvNewsText);
            mBackground = v.findViewById(R.id.ivNewsImage);
        }
    }
}
