/*
 * Keeps the player's login session and account data, and sends JSON requests to the game's web
 * API. The token and account object are cached in static fields, and the token, a game ticket and
 * the nickname are also kept in private SharedPreferences. get and post queue each request on one
 * background thread and attach the cached token as a Bearer header. The HTTP status, the parsed
 * JSON and an error message are delivered to the callback on the main thread.
 */
package com.gardevia.game.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Auth {

    public static final String API = "https://game.example/api";
    private static final String PREFS = "ussr_auth";

    /**
     * One worker thread runs requests one at a time, in the order they were queued.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private static String sToken = null;   // сессия (кеш)
    private static JSONObject sMe = null;  // данные аккаунта

    private Auth() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /* ---------------- Session ---------------- */

    public static String token(Context ctx) {
        // Loads from preferences lazily; when nothing is stored it stays null, and preferences are
        // read again on every call.
        if (sToken == null) sToken = prefs(ctx).getString("token", null);
        return sToken;
    }
    public static boolean remember(Context ctx) {
        // Defaults to true when no choice was ever saved.
        return prefs(ctx).getBoolean("remember", true);
    }
    public static void setSession(Context ctx, String token, boolean rememberMe) {
        sToken = token;
        SharedPreferences.Editor e = prefs(ctx).edit().putBoolean("remember", rememberMe);
        // Without remember-me the token lives only in memory and is gone when the process ends;
        // any token stored earlier is removed.
        if (rememberMe) e.putString("token", token); else e.remove("token");
        e.apply();
    }
    public static void clearSession(Context ctx) {
        sToken = null;
        sMe = null;
        // The saved remember flag is not cleared here.
        prefs(ctx).edit().remove("token").remove("ticket").remove("nick").apply();
    }

    /* ---------------- User ---------------- */

    public static JSONObject me() { return sMe; }
    public static void setMe(Context ctx, JSONObject me) {
        // The nick is stored only when non-empty, so a null or nickless object replaces the
        // in-memory account but leaves the nick cached earlier in preferences.
        sMe = me;
        // Кеш ника.
        if (me != null && !me.optString("nick").isEmpty())
            prefs(ctx).edit().putString("nick", me.optString("nick")).apply();
    }
    public static String nick() {
        return sMe != null ? sMe.optString("nick", "") : "";
    }
    public static boolean ready() {
        // A token loaded from preferences is not enough on its own; setMe must also have supplied
        // an account with a non-empty nick.
        return sToken != null && sMe != null && !nick().isEmpty();
    }
    public static String gameTicket(Context ctx) { return prefs(ctx).getString("ticket", ""); }
    public static void setGameTicket(Context ctx, String t) {
        prefs(ctx).edit().putString("ticket", t == null ? "" : t).apply();
    }

    /* ---------------- HTTP ---------------- */

    public interface Callback {
        void done(int httpCode, JSONObject json, String errMsg);
    }

    public static void get(Context ctx, String path, Callback cb) { call(ctx, "GET", path, null, cb); }
    public static void post(Context ctx, String path, JSONObject body, Callback cb) {
        // A null body becomes {} so POST always sends a JSON body, while GET sends none.
        call(ctx, "POST", path, body == null ? new JSONObject() : body, cb);
    }

    private static void call(Context ctx, String method, String path, JSONObject body, Callback cb) {
        // The token is read on the caller's thread when the request is queued, so a later
        // setSession does not change a request already waiting.
        String token = token(ctx);
        IO.execute(() -> {
            HttpURLConnection con = null;
            int code = 0;
            JSONObject json = new JSONObject();
            String err = null;
            try {
                con = (HttpURLConnection) new URL(API + path).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(15000);
                con.setRequestMethod(method);
                con.setRequestProperty("Accept", "application/json");
                if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    con.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = con.getOutputStream()) { os.write(data); }
                }
                code = con.getResponseCode();
                // For error statuses the body comes from the error stream, which can be null and
                // then leaves text empty.
                InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
                String text = "";
                if (is != null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int r;
                    while ((r = is.read(buf)) > 0) bos.write(buf, 0, r);
                    is.close();
                    text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                }
                // A body that is not a JSON object leaves json as the empty object, so callbacks
                // never receive null json.
                try { json = new JSONObject(text); } catch (Exception ignored) { }
                // E.g. a 404 with {"error":"x"} gives "x", while a 500 with an HTML body gives
                // "Ошибка сервера (500)".
                if (code >= 400) err = json.optString("error", "Ошибка сервера (" + code + ")");
            } catch (Exception e) {
                // Any exception, such as a timeout or a malformed URL, reports code 0 with the
                // connectivity message, even if a status was already read.
                code = 0;
                err = "Нет связи с сервером. Проверьте интернет";
            } finally {
                if (con != null) con.disconnect();
            }
            final int fc = code; final JSONObject fj = json; final String fe = err;
            UI.post(() -> cb.done(fc, fj, fe));
        });
    }
}
