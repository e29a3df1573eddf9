// Stand-in for the PRDownloader library (not served): the app only initializes it; its downloads
// run through ParallelDownloader.
package com.downloader;

import android.content.Context;

public final class PRDownloader {
    private static Context sContext;
    private static PRDownloaderConfig sConfig;

    private PRDownloader() {}

    public static void initialize(Context context, PRDownloaderConfig config) {
        sContext = context.getApplicationContext();
        sConfig = config;
    }
}
