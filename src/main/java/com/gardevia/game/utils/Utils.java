/*
 * Static helpers for the launcher screens, most of them acting on Config.currentContext. They
 * switch screens, check the network, work out sizes and paths under the game files directory and
 * open APK installation. findUpdateFiles compares the cache list in Config with the files on disk
 * to fill Config.unzipFileIDs. Un7z unpacks a single or multi-part 7z archive on a background
 * thread. Back on the UI thread, it records the installed game or client version in the
 * "PREFERENCE" preferences and moves on.
 */
package com.gardevia.game.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.gardevia.game.Config;
import com.gardevia.game.Events;
import com.gardevia.game.activity.LoadActivity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.MultiReadOnlySeekableByteChannel;
import org.apache.commons.io.FileUtils;

public class Utils
{
    /** Запускает экран класса activity и закрывает текущий (Config.currentContext). */
    public static void changeActivity(Activity activity)
    {
        // The new instance only supplies its class, and the intent carries no extras, so any data
        // for the next screen has to travel through Config.
        Config.currentContext.startActivity(new Intent(Config.currentContext, activity.getClass()));
        Config.currentContext.finish();
    }

    public static boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) Config.currentContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return info != null && info.isConnected();
    }

    public static File getGameFilesDir()
    {
        return Config.currentContext.getExternalFilesDir(null);
    }

    /** Удаляет всё содержимое папки, саму папку оставляет. */
    public static void clearGameFiles(File dir)
    {
        try {
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            Log.e("Utils", "clearGameFiles " + dir, e);
        }
    }

    public static long getFileSize(File file)
    {
        return FileUtils.sizeOf(file);
    }

    public static long megabytesAvailable()
    {
        // Whole megabytes, rounded down: 1.9 MB free reads as 1.
        return getGameFilesDir().getUsableSpace() / FileUtils.ONE_MB;
    }

    /** 1536 -> "1.5 КБ". */
    public static String bytesIntoHumanReadable(long bytes)
    {
        String[] units = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        double value = bytes;
        int unit = 0;
        // Stops at ТБ so the index never passes the array. Example: 1048576 is divided twice and
        // becomes 1.0 МБ, while 1023 stays "1023 Б" with no decimals.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The decimal mark follows the device locale, because String.format is called without one.
        return unit == 0 ? bytes + " " + units[0] : String.format("%.1f %s", value, units[unit]);
    }

    public static void copyFile(File from, File to) throws IOException
    {
        FileUtils.copyFile(from, to);
    }

    /** Открывает системную установку APK через FileProvider (authority = пакет + ".provider"). */
    public static void installPackageAPK(String path)
    {
        Context ctx = Config.currentContext;
        // The authority has to match the FileProvider declared for the app, and the read-grant
        // flag lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(intent);
    }

    /**
     * Индексы файлов списка кэша, которых нет или у которых другой размер. unzipFileIDsSize =
     * последний индекс (size - 1): LoadActivity показывает downloadPosition + 1 из unzipFileIDsSize + 1.
     */
    public static void findUpdateFiles()
    {
        Config.unzipFileIDs.clear();
        for (int i = 0; i < Config.unzipFilesCount; i++) {
            // A file counts as current only if it exists and has exactly the listed byte size; its
            // content is never compared.
            File file = new File(patchOutputDir(Config.unzipFilePaths[i]), Config.unzipFileNames[i]);
            if (!file.exists() || file.length() != Config.unzipFileSize[i])
                Config.unzipFileIDs.add(i);
        }
        // Example: files 2 and 5 out of date give unzipFileIDs [2, 5] and unzipFileIDsSize 1. With
        // nothing to update, the value is -1.
        Config.unzipFileIDsSize = Config.unzipFileIDs.size() - 1;
    }

    /** Путь из списка кэша -> абсолютный путь в папке файлов игры. */
    public static String patchOutputDir(String path)
    {
        // Paths from the cache list are relative to the game files directory.
        return new File(getGameFilesDir(), path).getAbsolutePath();
    }

    /**
     * Распаковка 7z: params {папка, имя архива, куда распаковать}. Имя на .001 — многотомный
     * архив (.001, .002 .. пока части есть). Части архива после распаковки удаляются.
     */
    public static class Un7z extends AsyncTask<String, Void, Boolean>
    {
        private String mArchiveName;

        @Override
        protected Boolean doInBackground(String... params)
        {
            mArchiveName = params[1];
            List<File> parts = new ArrayList<>();
            if (mArchiveName.endsWith(".001")) {
                // For "game.7z.001" the base is "game.7z.". Parts are collected from 001 upward
                // until the first missing number, so a gap ends the set there.
                String base = mArchiveName.substring(0, mArchiveName.length() - 3);
                for (int i = 1; new File(params[0], base + new DecimalFormat("000").format(i)).exists(); i++)
                    parts.add(new File(params[0], base + new DecimalFormat("000").format(i)));
            } else {
                parts.add(new File(params[0], mArchiveName));
            }

            // The parts are read as one continuous seekable stream in list order, which the
            // numbered loop keeps ascending.
            try (SevenZFile archive = new SevenZFile(MultiReadOnlySeekableByteChannel.forFiles(parts.toArray(new File[0])))) {
                byte[] buffer = new byte[65536];
                SevenZArchiveEntry entry;
                while ((entry = archive.getNextEntry()) != null) {
                    File out = new File(params[2], entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are created here too, for files whose directory entries come
                    // later or are missing.
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        // archive.read reads only the current entry and returns -1 at its end.
                        int n;
                        while ((n = archive.read(buffer)) > 0) os.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                Log.e("Un7z", "unpack failed: " + mArchiveName, e);
                return false;
            }

            // Parts are deleted only after the whole archive has unpacked; on failure they stay on
            // disk.
            for (File part : parts) part.delete();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok)
        {
            if (!ok) {
                Toasty.error(Config.currentContext, "Не удалось распаковать " + mArchiveName, Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences prefs = Config.currentContext.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            // startsWith matches "game.7z" and its split form "game.7z.001", while the client
            // archive has to be named exactly "samp.7z". Any other name saves nothing and starts
            // no next step.
            if (mArchiveName.startsWith("game.7z")) {
                // Saving this version lets MainActivity's gameVersion check pass on the next Play.
                prefs.edit().putInt("gameVersion", Config.gameVersion).apply();
                // Signals completion through the same event that HTTPRequests fires after loading
                // the cache list.
                Events.onUnzipCacheLoaded();
            } else if (mArchiveName.equals("samp.7z")) {
                prefs.edit().putInt("sampVersion", Config.sampVersion).apply();
                // дальше — свежий settings.ini с сервера (Events.onDownloadComplete)
                Config.loadType = Config.eLoadType.SETTINGS_FILE;
                // changeActivity closes Config.currentContext, so it has to still be the loading
                // screen when this runs.
                changeActivity(new LoadActivity());
            }
        }
    }
}
