/*
 * Gives each launcher test a fresh start and a set of drivers. resetState runs before every test:
 * it starts StandInServer, grants the notification permission and marks the device online. It also
 * sets the static flags in Events, Config, WebActivity and Auth, and the server's request, upload
 * and failure records, back to known values, so no test sees another's state. Tests then step the
 * app with idle and until, which sleep the real thread so background work can move and then
 * advance Robolectric's main looper by the same time. next, follow and main build on these, and
 * api and account drive Auth.post against StandInServer to make a verified, logged-in account.
 */
package com.gardevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gardevia.game.activity.MainActivity;
import com.gardevia.game.activity.SplashActivity;
import com.gardevia.game.activity.WebActivity;
import com.gardevia.game.auth.Auth;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AccountApi;
import standin.StandInServer;

/** Shared set-up and drivers for the launcher tests: static state reset, looper loop, stand-in account. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    /**
     * Set afresh in resetState before each test from Robolectric's application.
     */
    protected Application app;
    /**
     * The app's external files directory; file, write and ini resolve relative paths such as
     * "SAMP/settings.ini" against it.
     */
    protected File files;

    @Before
    public void resetState() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted so that checks for POST_NOTIFICATIONS pass during the test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        online(true);
        files = app.getExternalFilesDir(null);
        // These static load flags in Events outlive a single test in the same JVM; each is reached
        // by reflection and set to false so config loading runs again.
        for (String f : new String[]{"gameConfigLoaded", "serverConfigLoaded", "unzipCacheConfigLoaded", "newsConfigLoaded"}) {
            Field x = Events.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, false);
        }
        Field paths = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's temp dirs
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // Config keeps launcher state in static fields; putting each back to its default keeps one
        // test's load type, renderer, story and download positions out of the next.
        Config.isStart = false;
        Config.updateGame = false;
        Config.loadType = Config.eLoadType.NONE;
        Config.graphicsRenderer = "";
        Config.currentStoryPos = 0;
        Config.downloadPosition = 0;
        // The chained assignment clears both static fields at once.
        WebActivity.sUrl = WebActivity.sTitle = null;
        Auth.clearSession(app);
        StandInServer.failing.clear();
        StandInServer.requests.clear();
        StandInServer.uploads.clear();
        // Every served version goes back to 1 and space_available to 10, so tests that change them
        // start from the same values.
        for (String k : new String[]{"version_launcher", "version_game", "version_samp"}) StandInServer.gameConfig.put(k, 1);
        StandInServer.gameConfig.put("space_available", 10);
        // Cleared so a GPU value one test put into this system property does not carry into the
        // next.
        System.clearProperty("standin.gpu");
    }

    /**
     * With on, a connected Wi-Fi NetworkInfo becomes the active network; with off, none is set, so
     * ConnectivityManager reports no active network.
     */
    protected void online(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Sleeps the real thread first so worker threads can progress, then moves the main looper's
     * clock by the same ms and runs tasks due in that window; idle(20) costs 20 ms of real time
     * and 20 ms of looper time.
     */
    protected static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's threads and the main looper run until c holds or ms pass. */
    protected static boolean until(BooleanSupplier c, long ms) throws InterruptedException {
        // The deadline is wall-clock; c is tested before each 20 ms step, so a condition that
        // already holds returns at once without idling, and one last check comes after the
        // deadline before false.
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    /** The next intent the app starts (waits up to 30 s). */
    protected Intent next() throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes it from the queue, so each started intent is returned once.
        Intent[] i = new Intent[1];
        assertTrue("nothing started", until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        return i[0];
    }

    protected Intent next(Class<?> cls) throws InterruptedException {
        Intent i = next();
        // Compares class names; an intent with no component falls back to its toString, so the
        // failure message shows what was started.
        assertEquals(cls.getName(), i.getComponent() == null ? i.toString() : i.getComponent().getClassName());
        return i;
    }

    /**
     * setup runs create, start and resume with the given intent and returns the activity instance.
     */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity the app started next, which must be cls. */
    protected <T extends Activity> T follow(Class<T> cls) throws InterruptedException {
        return open(cls, next(cls));
    }

    /**
     * Gives threads and the looper 300 ms, then expects an empty started-activity queue; comparing
     * toString lets a failure name the intent that was started.
     */
    protected void nothingStarted() throws InterruptedException {
        idle(300);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(null, i == null ? null : i.toString());
    }

    /** Launcher start (a later run): SplashActivity loads the config and opens MainActivity. */
    protected MainActivity main() throws InterruptedException {
        // commit writes synchronously, so the flag is stored before SplashActivity starts; false
        // makes this run count as a later one.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("isFirstRun", false).commit();
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return follow(MainActivity.class);
    }

    /**
     * String.valueOf turns a missing toast into "null", so callers can use startsWith without a
     * null check.
     */
    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected File file(String rel) {
        return new File(files, rel);
    }

    protected void write(String rel, String text) throws Exception {
        FileUtils.writeStringToFile(file(rel), text, StandardCharsets.UTF_8);
    }

    protected Ini ini(String rel) throws Exception {
        return new Ini(file(rel));
    }

    /**
     * Resolves a path under StandInServer's data directory, for comparing what the server hands
     * out.
     */
    protected static File served(String path) {
        return new File(StandInServer.dataDir, path);
    }

    /**
     * Reads under the collection's own lock, so a check does not race with code that adds to it
     * under the same lock.
     */
    protected static boolean requested(String req) {
        synchronized (StandInServer.requests) {
            return StandInServer.requests.contains(req);
        }
    }

    /** The first TextView of type whose text or hint is label, under v. */
    protected static <V extends TextView> V view(View v, Class<V> type, String label) {
        // Depth-first in child index order; a view matches if it is an instance of type and its
        // text or hint equals label, with a null text or hint compared as "null".
        if (type.isInstance(v) && (label.equals(String.valueOf(((TextView) v).getText()))
                || label.equals(String.valueOf(((TextView) v).getHint())))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V r = view(((ViewGroup) v).getChildAt(i), type, label);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Searches from the window's decor view every 20 ms for up to 10 s, so views added once
     * background work finishes are still found.
     */
    protected static <V extends TextView> V await(Activity a, Class<V> type, String label) throws InterruptedException {
        Object[] r = new Object[1];
        assertTrue("no view " + label, until(() -> (r[0] = view(a.getWindow().getDecorView(), type, label)) != null, 10000));
        return type.cast(r[0]);
    }

    /** One Auth call answered by the stand-in. */
    protected JSONObject api(String path, Object... kv) throws Exception {
        // kv alternates keys and values: ("email", e, "code", c) gives {"email": e, "code": c}.
        JSONObject body = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        JSONObject[] out = new JSONObject[1];
        // Only the JSON result j is kept; c and e are ignored, and a reply whose j is null counts
        // as no answer within the 15 s.
        Auth.post(app, path, body, (c, j, e) -> out[0] = j);
        assertTrue(until(() -> out[0] != null, 15000));
        return out[0];
    }

    /** A verified e-mail account with a session (remembered) and, unless nick is null, a character. */
    protected String account(String nick) throws Exception {
        // System.nanoTime makes the address differ from call to call, so each call registers a new
        // account.
        String email = "u" + System.nanoTime() + "@mail.example";
        api("/email/register", "email", email, "password", "password1");
        // The verification code is looked up in AccountApi.mailbox by the address just registered.
        JSONObject r = api("/email/verify", "email", email, "code", AccountApi.mailbox.get(email));
        // Stores the token with the remember flag set, then the returned profile as the current
        // user.
        Auth.setSession(app, r.getString("token"), true);
        Auth.setMe(app, r.getJSONObject("me"));
        // The profile returned by character creation replaces the one stored from verification.
        if (nick != null) Auth.setMe(app, api("/character/create", "nick", nick));
        return email;
    }

    /** A nick no other test uses: "Player_Q" + 10 letters. */
    protected static String newNick() {
        // Takes the last 10 decimal digits of nanoTime, zero-padded, and maps each digit 0–9 to
        // a–j; 0012345678 gives "Player_Qaabcdefghi".
        StringBuilder sb = new StringBuilder("Player_Q");
        for (char c : String.format("%010d", System.nanoTime() % 10_000_000_000L).toCharArray()) sb.append((char) ('a' + c - '0'));
        return sb.toString();
    }
}
