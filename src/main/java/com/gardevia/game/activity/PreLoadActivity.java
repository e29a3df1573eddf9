package com.gardevia.game.activity;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevia.game.Config;
import com.gardevia.game.Events;
import com.gardevia.game.R;
import com.gardevia.game.utils.Utils;

import es.dmoral.toasty.Toasty;

/**
 * First-run screen: its one button starts the full game download.
 */
public class PreLoadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preload);

        Config.currentContext = this;

        Button downloadBtn = findViewById(R.id.brp_launcher_preload_download);
        downloadBtn.setOnClickListener(view -> {
            // HTTPRequests loads the cache list last: until then the download has no file count,
            // and the list's arrival would open MainActivity in the middle of the download
            if (!Events.isGameConfigLoaded() || !Events.isUnzipCacheConfigLoaded()) {
                Toasty.info(this, "Загружаются данные, подождите...").show();
                return;
            }
            Config.isStart = true;
            Config.loadType = Config.eLoadType.GAME;
            Utils.changeActivity(new LoadActivity());
        });
    }
}
