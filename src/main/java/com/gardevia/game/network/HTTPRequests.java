/*
 * Fetches four JSON documents in a fixed order on one background thread: game config, servers,
 * news, then the cache file list. Each one is copied into static fields and parallel arrays of
 * Config. Every section has its own try block, so a failure is logged and the next section still
 * loads. The matching Events callback fires only after a section has been fully stored. The
 * context is captured in the constructor, so Config.currentContext must be set before
 * construction. get turns a missing or empty answer into an IOException and parses the rest with
 * Gson.
 */
package com.gardevia.game.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gardevia.game.Config;
import com.gardevia.game.Events;
import com.gardevia.game.R;
import com.gardevia.game.schemas.CacheFile;
import com.gardevia.game.schemas.Game;
import com.gardevia.game.schemas.News;
import com.gardevia.game.schemas.Server;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Загружает в фоне конфиг игры, сервера, новости и список файлов кэша в Config. Часть, которую не
 * удалось загрузить, пропускается (её событие Events не вызывается), следующие грузятся дальше.
 */
public class HTTPRequests
{
    private static final String TAG = "HTTPRequests";

    public HTTPRequests()
    {
        Context ctx = Config.currentContext;
        // The context is read here on the calling thread, so a later change of
        // Config.currentContext does not affect which context resolves the URL resources.
        new Thread(() -> load(ctx), "ussr-config").start();
    }

    private void load(Context ctx)
    {
        try {
            // If Gson returns null, for example for the JSON literal null, the first field read
            // throws and lands in the same catch as a network failure.
            Game game = get(ctx, R.string.config_url_game, Game.class);
            Config.gameCacheURL = game.cache_url;
            Config.gameSampURL = game.samp_url;
            Config.settingsFileURL = game.settings_file_url;
            Config.launcherURL = game.launcher_url;
            Config.spaceAvailable = game.space_available;
            Config.launcherVersion = game.version_launcher;
            Config.gameVersion = game.version_game;
            Config.sampVersion = game.version_samp;
            Config.gameCacheURLFilesCount = game.files_count;
            Config.enableUpdate = game.enable_update;
            Events.onGameConfigLoaded();
        } catch (Exception e) {
            Log.e(TAG, "game config not loaded", e);
        }

        try {
            Server[] servers = get(ctx, R.string.config_url_servers, Server[].class);
            // All six arrays share index i, so one server's name, counts and flags sit at the same
            // position. An empty list gives empty arrays and still fires the event.
            int n = servers.length;
            Config.serverNames = new String[n];
            Config.serverOnline = new Integer[n];
            Config.serverMaxOnline = new Integer[n];
            Config.doubleExp = new Boolean[n];
            Config.update = new Boolean[n];
            Config.shipping = new Boolean[n];
            for (int i = 0; i < n; i++) {
                Config.serverNames[i] = servers[i].name;
                Config.serverOnline[i] = servers[i].online;
                Config.serverMaxOnline[i] = servers[i].max_online;
                Config.doubleExp[i] = servers[i].double_exp;
                Config.update[i] = servers[i].update;
                Config.shipping[i] = servers[i].shipping;
            }
            Events.onServerConfigLoaded();
        } catch (Exception e) {
            Log.e(TAG, "servers not loaded", e);
        }

        try {
            News[] news = get(ctx, R.string.config_url_news, News[].class);
            int n = news.length;
            Config.storyTitle = new String[n];
            Config.storyDescription = new String[n];
            Config.storyButton = new String[n];
            Config.storyLink = new String[n];
            Config.storyBitmap = new Bitmap[n];
            for (int i = 0; i < n; i++) {
                Config.storyTitle[i] = news[i].title;
                Config.storyDescription[i] = news[i].description;
                // A missing button text becomes the empty string, while title, description and
                // link are stored exactly as parsed.
                Config.storyButton[i] = news[i].button == null ? "" : news[i].button;
                Config.storyLink[i] = news[i].link;
                // Images download one by one on this thread. A failing image throws out of the
                // loop, so storyCount and the news event are skipped for the whole list even
                // though the arrays were already replaced.
                try (InputStream in = new URL(news[i].image_url).openStream()) {
                    Config.storyBitmap[i] = BitmapFactory.decodeStream(in);
                }
            }
            // Set only after every entry and bitmap has been filled in.
            Config.storyCount = n;
            Events.onNewsConfigLoaded();
        } catch (Exception e) {
            Log.e(TAG, "news not loaded", e);
        }

        try {
            CacheFile[] files = get(ctx, R.string.config_url_cache, CacheFile[].class);
            int n = files.length;
            Config.unzipFileNames = new String[n];
            Config.unzipFilePaths = new String[n];
            Config.unzipFileURLs = new String[n];
            Config.unzipFileSize = new long[n];
            for (int i = 0; i < n; i++) {
                Config.unzipFileNames[i] = files[i].name;
                Config.unzipFilePaths[i] = files[i].path;
                Config.unzipFileURLs[i] = files[i].url;
                Config.unzipFileSize[i] = files[i].size;
            }
            // Set just before the event; Utils.findUpdateFiles loops over this count.
            Config.unzipFilesCount = n;
            Events.onUnzipCacheLoaded();
        } catch (Exception e) {
            Log.e(TAG, "cache list not loaded", e);
        }
    }

    /** JSON по ссылке из строкового ресурса; нет ответа или он пустой — IOException. */
    private static <T> T get(Context ctx, int urlRes, Class<T> type) throws IOException
    {
        String url = ctx.getString(urlRes);
        String json = ConnectionServer.getJSON(url);
        // Treats an empty body like no answer, so Gson only ever parses a non-empty string here.
        if (json == null || json.isEmpty()) throw new IOException("no answer from " + url);
        return new Gson().fromJson(json, type);
    }
}
