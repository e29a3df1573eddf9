/*
 * Records which launcher configs have loaded in four static flags and reacts to finished
 * downloads. Each on*Loaded callback sets its flag. onUnzipCacheLoaded also opens MainActivity
 * once the game and server configs are loaded and Config.isStart is set. onDownloadComplete picks
 * an action from the file's name or extension. A downloaded settings.ini is merged with the
 * player's existing settings and installed, which restarts MainActivity. The last part of the
 * multi-part game cache or a single .7z is unpacked into the game files directory. An .apk is
 * handed to the package installer.
 */
package com.gardevia.game;

import android.content.Intent;
import android.util.Log;

import com.gardevia.game.activity.LoadActivity;
import com.gardevia.game.activity.MainActivity;
import com.gardevia.game.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Formatter;

import org.ini4j.Ini;

public class Events
{
    /**
     * These flags are never reset here, so once set they stay true for the life of the process.
     */
    private static Boolean gameConfigLoaded = false;
    private static Boolean serverConfigLoaded = false;
    private static Boolean unzipCacheConfigLoaded = false;
    private static Boolean newsConfigLoaded = false;

    public static void onServerConfigLoaded()
    {
        Log.i("BR-RP", "-- server_config.json loaded!");
        Events.serverConfigLoaded = true;
    }

    public static void onGameConfigLoaded()
    {
        Log.i("BR-RP", "-- game_config.json loaded!");
        Events.gameConfigLoaded = true;
    }

    public static void onUnzipCacheLoaded()
    {
        Log.i("BR-RP", "-- unzip loaded!");
        Events.unzipCacheConfigLoaded = true;

        // Only this callback checks the condition, so if unpacking finishes before both configs
        // load, nothing here switches activity later.
        if(Events.isGameConfigLoaded() && Events.isServerConfigLoaded() && Config.isStart)
        {
            // The switch is posted to the UI thread of Config.currentContext, so this callback may
            // run on any thread.
            Config.currentContext.runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
        }
    }

    public static void onNewsConfigLoaded()
    {
        Log.i("BR-RP", "-- news_config.json loaded!");
        Events.newsConfigLoaded = true;
    }

    public static void onDownloadComplete(String directoryPath, String fileName)
    {
        // Splits on a literal dot and keeps the last piece, so "game.7z.003" gives "003"; a name
        // without a dot yields the whole name.
        String[] splittedFileName = fileName.split("\\.");
        String fileFormat = splittedFileName[splittedFileName.length - 1];

        // settings.ini is matched by full name before any extension test and always returns
        // afterwards.
        if(fileName.equals("settings.ini"))
        {
            try
            {
                String localPath = Config.currentContext.getExternalFilesDir(null).getAbsolutePath() + "/SAMP/";

                // old settings file
                Ini oldSettings = new Ini(new File(localPath + fileName));

                // The nickname, graphics driver and MSAA values are read from the installed copy
                // under SAMP/ so the fresh download keeps them.
                String nickname = oldSettings.get("client", "name");
                String graphicDriver = oldSettings.get("debug", "graphics");
                String msaa = oldSettings.get("debug", "msaa");

                // new file
                Ini newSettings = new Ini(new File(directoryPath + "/" + fileName));
                newSettings.put("client", "name", nickname);

                // Graphics and MSAA are written only when the old file had them, so the downloaded
                // defaults stay otherwise.
                if(graphicDriver != null) newSettings.put("debug", "graphics", graphicDriver);
                if(msaa != null) newSettings.put("debug", "msaa", msaa);

                newSettings.store();

                // The merged download overwrites the local copy, then MainActivity is restarted
                // and the current activity finished.
                Utils.copyFile(new File(directoryPath + "/" + fileName), new File(localPath + fileName));

                Config.currentContext.startActivity(new Intent(Config.currentContext, MainActivity.class));
                Config.currentContext.finish();
            } catch (IOException e)
            {
                // On an I/O error the trace is printed and no activity change happens.
                e.printStackTrace();
            }
            return;
        }
        // Only the final part triggers extraction, always starting from "game.7z.001"; with a
        // count of 3, parts "001" and "002" match no branch and are ignored.
        if(fileFormat.equals(new DecimalFormat("000").format(Config.gameCacheURLFilesCount)))
        {
            Utils.Un7z un7z = new Utils.Un7z();
            un7z.execute(new String[]{directoryPath, "game.7z.001", Utils.getGameFilesDir().getAbsolutePath()});
        }
        else if (fileFormat.equals("apk"))
        {
            // The APK location is stored in Config before the install button is shown and the
            // installer is launched.
            Config.pathInstall = directoryPath;
            Config.fileNameInstall = fileName;
            LoadActivity.showInstallButton();
            Utils.installPackageAPK(new Formatter().format("%s/%s", directoryPath, fileName).toString());
        }
        else if (fileFormat.equals("7z"))
        {
            // Single-file .7z archives are unpacked directly; any other extension is ignored.
            Utils.Un7z un7z = new Utils.Un7z();
            un7z.execute(new String[]{directoryPath, fileName, Utils.getGameFilesDir().getAbsolutePath()});
        }
    }

    public static Boolean isGameConfigLoaded()
    {
        return Events.gameConfigLoaded;
    }
    public static Boolean isServerConfigLoaded()
    {
        return Events.serverConfigLoaded;
    }
    public static Boolean isUnzipCacheConfigLoaded()
    {
        return Events.unzipCacheConfigLoaded;
    }
    public static Boolean isNewsConfigLoaded()
    {
        return Events.newsConfigLoaded;
    }
}
