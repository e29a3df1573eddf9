/*
 * Builds the launcher's main screen and decides where the Play button leads. onCreate fills the
 * server list from shared Config data and, when news were loaded, a horizontal news strip. It then
 * starts the account panel with play as its callback. play compares the installed launcher version
 * code and the versions saved in the "PREFERENCE" preferences with the versions in Config. It then
 * either passes a load type to LoadActivity through Config.loadType or starts the game. onResume
 * and onPause are forwarded to the account panel, which onCreate creates before the first resume.
 */
package com.gardevia.game.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.core.NotificationDialogCrash;
import com.gardevia.game.Config;
import com.gardevia.game.Events;
import com.gardevia.game.GTASA;
import com.gardevia.game.R;
import com.gardevia.game.adapters.NewsAdapter;
import com.gardevia.game.adapters.ServerAdapter;
import com.gardevia.game.auth.AuthPanel;
import com.gardevia.game.utils.Utils;

import java.io.File;

/**
 * Main screen: servers, news, Play, Settings and donate, with the account overlay on top.
 */
public class MainActivity extends AppCompatActivity {

    private AuthPanel mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Utils.changeActivity, Utils.getGameFilesDir and the other Utils helpers act on
        // Config.currentContext, so it has to point at this activity before any button can fire.
        Config.currentContext = this;

        RecyclerView servers = findViewById(R.id.brp_launcher_main_servers);
        servers.setLayoutManager(new LinearLayoutManager(this));
        servers.setAdapter(new ServerAdapter());

        // News appear only when news.json was loaded.
        if (Events.isNewsConfigLoaded()) {
            RecyclerView news = findViewById(R.id.brp_launcher_main_news);
            news.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            news.setAdapter(new NewsAdapter());
        }

        // The panel receives play as a callback, and the Play button below runs the same checks
        // only when checkReady returns true.
        mAuth = new AuthPanel(this, this::play);
        mAuth.start();

        Button playBtn = findViewById(R.id.brp_launcher_main_play);
        playBtn.setOnClickListener(view -> {
            if (mAuth.checkReady()) play();
        });

        Button settingsBtn = findViewById(R.id.brp_launcher_main_settings);
        settingsBtn.setOnClickListener(view -> Utils.changeActivity(new SettingsActivity()));

        // WebActivity.sUrl stays null, so the donate page opens.
        Button donateBtn = findViewById(R.id.brp_launcher_main_donate);
        donateBtn.setOnClickListener(view -> Utils.changeActivity(new WebActivity()));
    }

    /**
     * Launcher update first, then missing game files, then game cache and client updates; with
     * everything current the game starts.
     */
    private void play() {
        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // Stays 0 when the package lookup fails, so any positive Config.launcherVersion then
        // counts as newer.
        long versionCode = 0;
        try {
            versionCode = PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The order decides priority: a launcher update beats everything, and the texdb check
        // comes before the cache and client checks. Example: installed code 12,
        // Config.launcherVersion 13 and enableUpdate true choose CLIENT even when the game files
        // are missing.
        if (Config.launcherVersion > versionCode && Config.enableUpdate) {
            load(Config.eLoadType.CLIENT);
        } else if (!new File(Utils.getGameFilesDir(), "texdb").exists()) {
            new NotificationDialogCrash().show(getSupportFragmentManager(), "NotificationDialogCrash");
        } else if (prefs.getInt("gameVersion", 0) < Config.gameVersion) {
            load(Config.eLoadType.CACHE_UPDATE_FROM_MAIN);
        } else if (prefs.getInt("sampVersion", 0) < Config.sampVersion) {
            load(Config.eLoadType.SAMP);
        } else {
            // finish closes the launcher screen once the game activity has been requested.
            startActivity(new Intent(this, GTASA.class));
            finish();
        }
    }

    private void load(Config.eLoadType type) {
        // The type goes through the shared Config.loadType because changeActivity starts the next
        // screen with an empty intent.
        Config.loadType = type;
        Utils.changeActivity(new LoadActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAuth.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.onPause();
    }
}
