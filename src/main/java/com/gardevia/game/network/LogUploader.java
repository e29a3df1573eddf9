/*
 * Finds every file ending in .log anywhere under the app's external files directory. It POSTs each
 * one as a raw body to the URL in the config_url_logs resource, using a new thread for each call.
 * Files are sent one after another, and the first failing file stops the rest. The outcome becomes
 * a single text message that is logged and passed to the optional callback. Sent logs stay on
 * disk.
 */
package com.gardevia.game.network;

import android.content.Context;
import android.util.Log;

import com.gardevia.game.DeviceSecret;
import com.gardevia.game.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

/** Отправляет файлы *.log из внешней папки приложения на сервер логов, по одному запросу на файл. */
public final class LogUploader {

    private static final String TAG = "LogUploader";

    public interface Callback {
        void onResult(String message);
    }

    private LogUploader() {
    }

    /** Тихая отправка при старте. */
    public static void uploadAsync(Context context) {
        uploadAsync(context, false, null);
    }

    /** callback (может быть null) вызывается в фоновом потоке. */
    public static void uploadAsync(Context context, boolean manual, Callback callback) {
        // The application context outlives the calling screen, so the thread can keep using it
        // after that screen closes.
        Context ctx = context.getApplicationContext();
        new Thread(() -> {
            String message;
            try {
                Collection<File> logs = FileUtils.listFiles(ctx.getExternalFilesDir(null), new String[]{"log"}, true);
                for (File log : logs) send(ctx, log, manual);
                // Example: three logs sent give "Логи отправлены: 3"; a failure on any of them
                // ends in the failure message instead.
                message = logs.isEmpty() ? "Нет логов для отправки" : "Логи отправлены: " + logs.size();
            } catch (Exception e) {
                message = "Не удалось отправить логи: " + (e.getMessage() != null ? e.getMessage() : e);
            }
            Log.i(TAG, message);
            if (callback != null) callback.onResult(message);
        }, "ussr-logs").start();
    }

    private static void send(Context ctx, File log, boolean manual) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(ctx.getString(R.string.config_url_logs)).openConnection();
        try {
            c.setSSLSocketFactory(OurTls.sslContext(ctx).getSocketFactory());
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("X-Device", DeviceSecret.authHash(ctx));
            c.setRequestProperty("X-File-Name", log.getName());
            c.setRequestProperty("X-Manual", manual ? "1" : "0");
            // Fixed-length mode declares log.length() as the body size and streams the file
            // without buffering it in memory.
            c.setFixedLengthStreamingMode(log.length());
            try (OutputStream os = c.getOutputStream()) {
                FileUtils.copyFile(log, os);
            }
            int code = c.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure and aborts
            // the remaining files.
            if (code != 200) throw new IOException("HTTP " + code + " (" + log.getName() + ")");
        } finally {
            // Runs on failure too, so every file's connection is released.
            c.disconnect();
        }
    }
}
