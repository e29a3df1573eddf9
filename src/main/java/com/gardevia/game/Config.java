/*
 * Holds process-wide mutable static state shared by the launcher's classes: download URLs, server
 * and story data as parallel arrays, version counters, unzip bookkeeping and startup flags.
 * Nothing here synchronizes access, so writers and readers on different threads see plain static
 * fields. Events reads currentContext, isStart and gameCacheURLFilesCount, and writes pathInstall
 * and fileNameInstall when an APK download finishes. Most fields start as null or zero until other
 * code assigns them.
 */
package com.gardevia.game;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class Config
{
    public static String settingsFileURL;
    public static String launcherURL;
    public static String gameCacheURL;
    public static String gameSampURL;
    public static String[] serverNames;
    /**
     * Indexed in parallel with serverNames, one entry per server.
     */
    public static Integer[] serverOnline;
    public static Integer[] serverMaxOnline;
    public static String urlVK;
    public static String urlForum;
    /**
     * The story arrays through storyLink are parallel, one index per story.
     */
    public static String[] storyTitle;
    public static String[] storyDescription;
    public static Bitmap[] storyBitmap;
    public static String[] storyButton;
    public static String[] storyLink;
    public static Boolean[] doubleExp;
    /**
     * Events formats this as three digits, so 12 becomes "012", and extracts the multi-part
     * archive only when a download's extension equals that string.
     */
    public static Integer gameCacheURLFilesCount = 0;
    public static long gameCacheTotalBytes = 0;
    public static Integer launcherVersion = 0;
    public static Integer gameVersion = 0;
    public static Integer sampVersion = 0;
    public static Integer spaceAvailable = 0;
    public static ArrayList<Integer> unzipFileIDs = new ArrayList<>();
    public static String[] unzipFileURLs;
    public static String[] unzipFilePaths;
    public static Integer unzipFileIDsSize = 0;
    public static String[] unzipFileNames;
    public static Integer unzipFilesCount;
    public static long[] unzipFileSize;
    public static Integer storyCount = -1;
    public static Integer currentStoryPos = 0;
    /**
     * Set together with fileNameInstall by Events when an .apk finishes downloading.
     */
    public static String pathInstall;
    public static String fileNameInstall;
    public static Boolean canILoadNews = true;
    public enum eLoadType
    {
        NONE,
        CLIENT,
        GAME,
        SAMP,
        CACHE_UPDATE,
        CACHE_UPDATE_FROM_MAIN,
        SETTINGS_FILE,
    }
    /**
     * Starts at NONE until a download kind is chosen.
     */
    public static eLoadType loadType = eLoadType.NONE;

    /**
     * Events uses this activity to reach the UI thread, the external files directory and
     * startActivity, so it must be set before those callbacks fire.
     */
    public static AppCompatActivity currentContext;

    public static String urlTelegram;

    public static String urlDiscord;

    public static String urlTech;

    public static String urlOnline;

    public static String graphicsRenderer = "";
    public static Integer downloadPosition = 0;

    public static Boolean[] update;

    public static Boolean[] shipping;

    /**
     * Events switches to MainActivity after unpacking only while this is true.
     */
    public static Boolean isStart = false;
    public static Boolean isNewGraphics = false;

    public static boolean enableUpdate;

    public static Boolean isCheckMemoryOnUpdate = false;

    public static boolean updateGame = false;

    public static int donateSelectImage = 1;

    public static int SrvOneOnline = 0;
    public static int SrvTwoOnline = 0;
    public static int SrvTestOnline = 0;
}
