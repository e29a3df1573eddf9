/*
 * Drives the loading screen that fetches game resources: onCreate binds the views, initialises
 * PRDownloader and picks one download routine from Config.loadType. Every routine ends in
 * startDownload, which checks connectivity, sets the title and runs a ParallelDownloader whose
 * listener updates the progress views and decides what comes next. Multi-part cache downloads
 * chain themselves through Config.downloadPosition and the list of part names. Update downloads
 * consume Config.unzipFileIDs from the front, and other downloads hand off to
 * Events.onDownloadComplete. A failed download from the edge CDN is retried once against the
 * origin; otherwise a retry button is shown.
 */
package com.gardevia.game.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.gardevia.core.GTASA;
import com.gardevia.game.Config;
import com.gardevia.game.Events;
import com.gardevia.game.R;
import com.gardevia.game.network.ParallelDownloader;
import com.gardevia.game.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;

import org.apache.commons.io.FileUtils;

public class LoadActivity extends AppCompatActivity {
    private static final String EDGE_CDN = "https://edge-cdn.example/cdn/";
    private static final String ORIGIN_CDN = "https://origin-cdn.example/cdn/";

    /**
     * Steers the title format in startDownload and the completion branch in the listener. NULL is
     * only the field's value before onCreate sets DOWNLOAD_OTHER.
     */
    enum DOWNLOAD_STATES {
        NULL,
        UPDATE_CACHE,
        DOWNLOAD_CACHE,
        DOWNLOAD_OTHER,
    }

    public Button btnTryAgain;
    private TextView mTitle, mProgressText, mProgressText2;
    private ProgressBar mProgressBar;
    private String mCachePath;
    private DOWNLOAD_STATES mDownloadState = DOWNLOAD_STATES.NULL;
    private ArrayList<String> mCacheFileNames;   // имена файлов game.7z.NNN
    private long mCacheDoneBytes = 0;            // байты уже скачанных предыдущих частей
    private long mCurrentPartTotal = 0;          // размер текущей части

    /**
     * Static so showInstallButton can reach the view without an instance; it is looked up again
     * through Config.currentContext each time.
     */
    public static Button btn_launcher_install;

    /**
     * Used before each download starts and by both retry buttons; no active network counts as
     * disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stored globally so showInstallButton and the finishing code in downloadCacheFile can
        // reach this activity.
        Config.currentContext = this;

        if (Config.updateGame)
            Toast.makeText(getApplicationContext(), "Выполняется обновление игры", Toast.LENGTH_SHORT).show();

        btn_launcher_install = Config.currentContext.findViewById(R.id.btn_launcher_install);
        // Installs the APK at Config.pathInstall/Config.fileNameInstall; the button is revealed
        // through showInstallButton.
        btn_launcher_install.setOnClickListener(view -> Utils.installPackageAPK(new Formatter().format("%s/%s", Config.pathInstall, Config.fileNameInstall).toString()));

        mTitle = findViewById(R.id.brp_launcher_load_progress_titile);
        mProgressText = findViewById(R.id.brp_launcher_load_progress_text);
        mProgressText2 = findViewById(R.id.brp_launcher_load_progress_text_2);
        mProgressBar = findViewById(R.id.brp_launcher_load_progress_bar);
        btnTryAgain = findViewById(R.id.tryagain_dlw_btn);
        btnTryAgain.setVisibility(View.GONE);
        // Default output directory for cache parts, samp.7z, launcher.apk and settings.ini.
        mCachePath = getExternalCacheDir().getAbsolutePath();

        mCacheFileNames = new ArrayList<>();
        // Default state, so single-file loads take the generic branch in onComplete.
        mDownloadState = DOWNLOAD_STATES.DOWNLOAD_OTHER;

        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .build();
        PRDownloader.initialize(getApplicationContext(), config);

        // A loadType with no case here, such as NONE, starts no download and leaves the screen
        // idle.
        switch (Config.loadType) {
            case CLIENT:
                downloadLauncher();
                break;

            case GAME:
                downloadCache();
                break;

            case SAMP:
                downloadSamp();
                break;

            case CACHE_UPDATE_FROM_MAIN:
                updateCache();
                break;

            case SETTINGS_FILE:
                downloadSettingsFile();
                break;
        }

    }

    //клиент для обновления игры

    public void updateCache() {
        Utils.findUpdateFiles();
        // The IDs index the parallel Config.unzipFileNames, unzipFileURLs and unzipFilePaths
        // arrays; this loop only logs the names.
        for (int i = 0; i < Config.unzipFileIDs.size(); i++) {
            Log.i("DOWNLOAD", Config.unzipFileNames[Config.unzipFileIDs.get(i)]);
        }
        mDownloadState = DOWNLOAD_STATES.UPDATE_CACHE;
        downloadCacheFile();
    }

    public static void showInstallButton() {
        btn_launcher_install = Config.currentContext.findViewById(R.id.btn_launcher_install);
        btn_launcher_install.setVisibility(View.VISIBLE);
    }

    private void downloadCacheFile() {

        //Если массив закончился, то переходим на основную активити
        if (Config.unzipFileIDs.size() == 0) {
            // An empty ID list means the update is done: the game version is saved, loadType and
            // downloadPosition are reset, and control goes either to the game or back to
            // MainActivity.
            SharedPreferences preferences = Config.currentContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            // Must be read before loadType is reset to NONE two lines below.
            boolean voluntarGtaLaunch = Config.loadType == Config.eLoadType.CACHE_UPDATE_FROM_MAIN;

            Config.loadType = Config.eLoadType.NONE;
            Config.downloadPosition = 0;
            preferences.edit().putInt("gameVersion", Config.gameVersion).apply();

            mDownloadState = DOWNLOAD_STATES.DOWNLOAD_OTHER;
            if (voluntarGtaLaunch) {
                // Обновление запущено из MainActivity — сразу стартуем игру
                // и закрываем эту активити.
                startActivity(new Intent(Config.currentContext, GTASA.class));
                Config.currentContext.finish();
            } else {
                Config.currentContext.runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
            }
            return;
        }

        // Always takes the head of the list; downloadNextFile removes it only after a successful
        // download, so a retry fetches the same file again.
        int currId = Config.unzipFileIDs.get(0);

        String toPath = Utils.patchOutputDir(Config.unzipFilePaths[currId]);
        startDownload(Config.unzipFileURLs[currId], Config.unzipFileNames[currId], toPath);
    }

    /**
     * Called from onComplete in UPDATE_CACHE state. The size guard keeps an empty list from
     * throwing and lets downloadCacheFile run its finishing branch.
     */
    public void downloadNextFile() {
        if (Config.unzipFileIDs.size() > 0) {
            Config.unzipFileIDs.remove(0);
            Config.downloadPosition++;
        }

        downloadCacheFile();
    }

    public void downloadCache() {
        mDownloadState = DOWNLOAD_STATES.DOWNLOAD_CACHE;
        mCacheFileNames.clear();
        Config.downloadPosition = 0;
        mCacheDoneBytes = 0;
        mCurrentPartTotal = 0;

        File gameFilesDir = Utils.getGameFilesDir();

        // Free space plus what the old game files occupy, in megabytes, because those files are
        // deleted below. Example: 3000 MB free and 1200 MB of old files give 4200, enough for a
        // spaceAvailable of 4000, which the toast would show as 4.0GB.
        long size = Utils.megabytesAvailable() + Utils.getFileSize(gameFilesDir) / FileUtils.ONE_MB;
        if (size < Config.spaceAvailable) {
            Toasty.error(getApplicationContext(), "Не достаточно памяти на устройстве!\nТребуется " + 0.001 * Config.spaceAvailable + "GB.\nПосле распаковки игра займет ~3.7GB", Toast.LENGTH_LONG).show();
            return;
        }

        // Old files are cleared only after the space check passes.
        Utils.clearGameFiles(gameFilesDir);

        //добавляем в лист имена файлов игры
        for (int i = 1; i <= Config.gameCacheURLFilesCount; i++) {
            DecimalFormat format = new DecimalFormat("000");
            mCacheFileNames.add(new Formatter().format("game.7z.%s", format.format(i)).toString());
        }

        // Only the first part starts here; onComplete chains the rest.
        startDownload(Config.gameCacheURL + mCacheFileNames.get(Config.downloadPosition), mCacheFileNames.get(Config.downloadPosition), mCachePath);
        Config.isCheckMemoryOnUpdate = true;
    }

    public void downloadSamp() {
        String name = "samp.7z";
        startDownload(Config.gameSampURL + name, name, mCachePath);
    }

    public void downloadLauncher() {
        // Ссылку на лаунчер принимаем только с известных хостов и качаем через edge CDN.
        if (Config.launcherURL != null &&
            (Config.launcherURL.startsWith(ORIGIN_CDN) ||
             Config.launcherURL.startsWith("https://203.0.113.10:8443/") ||
             Config.launcherURL.startsWith(EDGE_CDN))) {
            // Origin links are rewritten to the edge CDN, while links already on the edge or on
            // the fixed address pass through unchanged. A null URL or any other URL is only
            // logged, so nothing downloads and the screen shows no title or retry button.
            String edgeUrl = Config.launcherURL.replace(ORIGIN_CDN, EDGE_CDN);
            startDownload(edgeUrl, "launcher.apk", mCachePath);
        } else {
            Log.w("LoadActivity", "launcher_url не с нашего хоста — игнорируем");
        }
    }

    /** Переводит ссылку edge CDN на origin для повторной попытки; иначе null. */
    private static String originUrl(String url) {
        // Example: EDGE_CDN + "launcher.apk" becomes ORIGIN_CDN + "launcher.apk". Any other URL,
        // including one already on the origin, yields null, so onError retries from the origin at
        // most once per failure.
        if (url != null && url.startsWith(EDGE_CDN)) {
            return ORIGIN_CDN + url.substring(EDGE_CDN.length());
        }
        return null;
    }

    public void downloadSettingsFile() {
        startDownload(Config.settingsFileURL, "settings.ini", mCachePath);
    }

    private void startDownload(String srcUrl, String name, String outDir) {
        String title = new Formatter().format("Загрузка %s...", name).toString();

        // With downloadPosition 1 the title reads "Загрузка game.7z.002... (2/N)"; in update mode
        // the denominator is Config.unzipFileIDsSize + 1.
        if (mDownloadState == DOWNLOAD_STATES.DOWNLOAD_CACHE)
            title = new Formatter().format("%s (%d/%d)", title, Config.downloadPosition + 1, Config.gameCacheURLFilesCount).toString();
        else if (mDownloadState == DOWNLOAD_STATES.UPDATE_CACHE)
            title = new Formatter().format("%s (%d/%d)", title, Config.downloadPosition + 1, Config.unzipFileIDsSize + 1).toString();

        // While offline nothing starts; the retry button re-runs the same call with the same
        // arguments once the network is back.
        if (isNetworkConnected() == false) {
            mTitle.setText("Соединение потеряно!");
            btnTryAgain.setVisibility(View.VISIBLE);
            btnTryAgain.setOnClickListener(view -> {
                if (isNetworkConnected() == false) return;
                btnTryAgain.setVisibility(View.GONE);
                startDownload(srcUrl, name, outDir);
            });
            return;
        }

        mTitle.setText(title);

        new ParallelDownloader().start(
                srcUrl,
                new File(outDir, name),
                new ParallelDownloader.Listener() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Для частей кэша показываем общий прогресс по всем частям.
                        if (mDownloadState == DOWNLOAD_STATES.DOWNLOAD_CACHE && total > 0) {
                            // Remembered so onComplete can add the finished part's size to
                            // mCacheDoneBytes.
                            mCurrentPartTotal = total;
                            long totalEst;
                            if (Config.gameCacheTotalBytes > 0) {
                                // Общий размер кэша известен заранее.
                                totalEst = Config.gameCacheTotalBytes;
                            } else {
                                // Оценка: уже скачано + размер части × оставшиеся части.
                                long remainingParts = Config.gameCacheURLFilesCount - Config.downloadPosition;
                                // Example: 200 MB done, 100 MB parts, 5 parts, position 2 gives
                                // 200 + 100 × 3 = 500 MB; 50 MB into this part shows 250 of 500,
                                // 50%.
                                totalEst = mCacheDoneBytes + total * remainingParts;
                            }
                            downloaded = mCacheDoneBytes + downloaded;
                            // Taking the max keeps the percentage from passing 100 when the
                            // estimate falls short.
                            total = Math.max(totalEst, downloaded);
                        }
                        // An unknown total of zero or less shows 0%.
                        float progress = total > 0 ? ((float) downloaded / total) * 100 : 0;
                        mProgressText.setText(new Formatter().format("%.1f%s", progress, "%").toString());
                        mProgressText2.setText(new Formatter().format("%s из %s",
                                Utils.bytesIntoHumanReadable(downloaded),
                                Utils.bytesIntoHumanReadable(Math.max(total, 0))).toString());
                        mProgressBar.setProgress((int) progress);
                    }

                    @Override
                    public void onComplete() {
                        Log.i("DOWNLOAD", "complete " + name);
                        if (mDownloadState == DOWNLOAD_STATES.DOWNLOAD_CACHE) {
                            // The position is advanced before the comparison, so after the last
                            // part it equals gameCacheURLFilesCount and Events.onDownloadComplete
                            // gets that part's name and directory.
                            Config.downloadPosition++;
                            mCacheDoneBytes += mCurrentPartTotal;
                            mCurrentPartTotal = 0;
                            if (Config.downloadPosition.equals(Config.gameCacheURLFilesCount)) {
                                Events.onDownloadComplete(outDir, name);
                                return;
                            }
                            startDownload(Config.gameCacheURL + mCacheFileNames.get(Config.downloadPosition),
                                          mCacheFileNames.get(Config.downloadPosition), mCachePath);
                        } else if (mDownloadState == DOWNLOAD_STATES.UPDATE_CACHE) {
                            // Update files report per-file progress; mCacheDoneBytes is not used
                            // in this mode.
                            downloadNextFile();
                        } else {
                            Events.onDownloadComplete(outDir, name);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Log.i("DOWNLOAD", "Error (" + name + "): " + error);
                        // Если edge CDN не отдал файл — пробуем origin напрямую.
                        String origin = originUrl(srcUrl);
                        if (origin != null && isNetworkConnected()) {
                            Log.i("DOWNLOAD", "retry from origin: " + name);
                            startDownload(origin, name, outDir);
                            return;
                        }
                        // Reached for non-edge URLs, a failed origin retry, or an edge failure
                        // while offline.
                        mTitle.setText("Соединение потеряно!");
                        btnTryAgain.setVisibility(View.VISIBLE);
                        btnTryAgain.setOnClickListener(view -> {
                            if (isNetworkConnected() == false) return;
                            // The original srcUrl is retried, so an edge failure goes through the
                            // edge and origin sequence again.
                            startDownload(srcUrl, name, outDir);
                            btnTryAgain.setVisibility(View.GONE);
                        });
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        // Back is only logged, so the user cannot leave the loading screen this way.
        Log.i("LoadActivity", "onBackPressed");
    }
}
