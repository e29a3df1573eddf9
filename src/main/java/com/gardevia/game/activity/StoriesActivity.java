/*
 * Plays the launcher stories held in Config's parallel arrays: bitmap, description, button text
 * and link. Each story shows for 4 seconds, and the screen returns to MainActivity when they
 * finish, are closed, or back is pressed. Config.currentStoryPos is the shared cursor: the
 * progress view's listener moves it and updateStories draws the entry it points to.
 */
package com.gardevia.game.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.utils.Utils;

import jp.shts.android.storiesprogressview.StoriesProgressView;

public class StoriesActivity extends AppCompatActivity {

    private ImageView mBackground;
    private TextView mDescription;
    private Button mMoreBtn;
    private StoriesProgressView mStoriesProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stories);

        Config.currentContext = this;

        mBackground = findViewById(R.id.brp_launcher_stories_bg);
        mDescription = findViewById(R.id.brp_launcher_stories_description);
        mMoreBtn = findViewById(R.id.brp_launcher_stories_more_btn);

        mMoreBtn.setOnClickListener(view -> {
            // Opens the link of the story currently shown through a view intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.storyLink[Config.currentStoryPos]));
            Config.currentContext.startActivity(intent);
        });

        mStoriesProgressView = findViewById(R.id.brp_launcher_stories_progress);
        mStoriesProgressView.setStoriesCount(Config.storyCount);
        mStoriesProgressView.setStoryDuration(4000L);
        mStoriesProgressView.setStoriesListener(new StoriesProgressView.StoriesListener() {
            @Override
            public void onNext() {
                // Advances the cursor, then redraws. onPrev refuses to go below 0, so index 0
                // stays the lower bound.
                Config.currentStoryPos++;

                updateStories();
            }

            @Override
            public void onPrev() {
                if ((Config.currentStoryPos - 1) < 0)
                    return;

                Config.currentStoryPos--;
                updateStories();
            }

            @Override
            public void onComplete() {
                Config.currentContext.runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
            }
        });

        // Resumes at the saved position, with null counting as 0. The cursor is reset to 0 and
        // skip is called that many times, so the skips advance the cursor back through onNext; a
        // saved 2 gives two skips.
        int counter = (Config.currentStoryPos == null) ? 0 : Config.currentStoryPos;
        Config.currentStoryPos = 0;

        mStoriesProgressView.startStories();
        for (int i = 0; i < counter; i++)
            mStoriesProgressView.skip();

        View reverse = findViewById(R.id.brp_launcher_stories_reverse);
        View skip = findViewById(R.id.brp_launcher_stories_skip);

        Button closeBtn = findViewById(R.id.brp_launcher_stories_close_btn);

        skip.setOnClickListener(view -> mStoriesProgressView.skip());
        reverse.setOnClickListener(view -> mStoriesProgressView.reverse());
        closeBtn.setOnClickListener((view) -> {
            Config.currentContext.runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
        });

        // Draws the story at the cursor once, after the restore.
        updateStories();
    }

    private void updateStories() {
        // All four arrays are read with the same cursor, so each must cover every story index. An
        // empty button text hides the more button.
        mBackground.setImageBitmap(Config.storyBitmap[Config.currentStoryPos]);
        mDescription.setText(Config.storyDescription[Config.currentStoryPos]);

        if (!Config.storyButton[Config.currentStoryPos].equals("")) {
            mMoreBtn.setVisibility(View.VISIBLE);
            mMoreBtn.setText(Config.storyButton[Config.currentStoryPos]);
        } else
            mMoreBtn.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the progress view when the activity is destroyed.
        mStoriesProgressView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back leaves for MainActivity instead of finishing.
        runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
    }
}
