/*
 * Runs each launcher job end to end through its real activities under Robolectric: splash,
 * preload, load, main, settings, stories, web and auth return. Tests share state through static
 * Config fields, the "PREFERENCE" SharedPreferences that hold gameVersion and sampVersion, files
 * under the game directory read with file and ini, and StandInServer's game config and request
 * log. Helpers open the next activity (follow), read the intent last started (next) and assert
 * that nothing else was started (nothingStarted). row forces a RecyclerView layout so its rows
 * exist before the test taps them.
 */
package com.gardevia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.game.activity.AuthReturnActivity;
import com.gardevia.game.activity.LoadActivity;
import com.gardevia.game.activity.MainActivity;
import com.gardevia.game.activity.PreLoadActivity;
import com.gardevia.game.activity.SettingsActivity;
import com.gardevia.game.activity.SplashActivity;
import com.gardevia.game.activity.StoriesActivity;
import com.gardevia.game.activity.WebActivity;
import com.gardevia.game.auth.Auth;
import com.gardevia.game.utils.NickName;
import com.gardevia.game.utils.Utils;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import standin.AccountApi;
import standin.StandInServer;

/** One test per launcher job, each driven through the app's own activities. */
public class LauncherJobsTest extends LauncherTestBase {
    /**
     * %s takes the nick; graphics=2 and msaa=4 are local choices a client update must keep.
     */
    private static final String OLD_SETTINGS = "[client]\nname=%s\n[debug]\ngraphics=2\nmsaa=4\n";

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREFERENCE", 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A RecyclerView creates row views only when measured and laid out, so it is given an exact
     * 1080×1920 pass first; findViewByPosition returns null for a position outside that area.
     */
    private static View row(Activity a, int list, int pos) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    private void play(Activity m) {
        m.findViewById(R.id.brp_launcher_main_play).performClick();
    }

    private void versions(int game, int samp) {
        // commit writes synchronously, so the versions are stored before the next activity reads
        // them.
        prefs().edit().putInt("gameVersion", game).putInt("sampVersion", samp).commit();
    }

    @Test
    public void firstRunUnknownGpu() throws Exception {
        // An unrecognised GPU name leaves Config.graphicsRenderer empty and the toast must mention
        // #2, while the Mali name in the next test yields mali.
        System.setProperty("standin.gpu", "SwiftShader Device");
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        next(PreLoadActivity.class);
        assertTrue(toast(), toast().contains("#2"));
        assertEquals("", Config.graphicsRenderer);
        // The first splash run clears isFirstRun, and the preload screen waits for the unpack
        // config before anything else starts.
        assertFalse(prefs().getBoolean("isFirstRun", true));
        assertTrue(until(Events::isUnzipCacheConfigLoaded, 15000));
        nothingStarted();
    }

    @Test
    public void laterRunLoadsConfigAndUploadsLogs() throws Exception {
        System.setProperty("standin.gpu", "Mali-G57 MC2");
        write("logs/game.log", "crash");
        main();
        assertEquals("mali", Config.graphicsRenderer);
        assertArrayEquals(new String[]{"Москва", "Ленинград", "Тестовый"}, Config.serverNames);
        assertArrayEquals(new Integer[]{412, 128, 3}, Config.serverOnline);
        assertEquals(3, (int) Config.storyCount);
        assertNotNull(Config.storyBitmap[2]);
        assertEquals("https://edge-cdn.example/cdn/game/", Config.gameCacheURL);
        assertEquals(3, (int) Config.gameCacheURLFilesCount);
        assertArrayEquals(new String[]{"main.txt", "cars.txt", "skins.txt"}, Config.unzipFileNames);
        // The log upload runs in the background; the first upload is game.log, marked automatic
        // and tagged with DeviceSecret.authHash of this device.
        assertTrue(until(() -> !StandInServer.uploads.isEmpty(), 10000));
        StandInServer.Upload u = StandInServer.uploads.get(0);
        assertEquals("game.log", u.fileName());
        assertFalse(u.manual());
        assertEquals(DeviceSecret.authHash(app), u.device());
    }

    @Test
    public void offlineShowsErrorAndStays() throws Exception {
        online(false);
        SplashActivity s = open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(toast().startsWith("Отсутствует интернет!"));
        nothingStarted();
        // Without internet the splash shows its error and neither finishes nor starts another
        // screen.
        assertFalse(s.isFinishing());
    }

    @Test
    public void firstInstall() throws Exception {
        write("old/stale.txt", "x");
        open(PreLoadActivity.class, new Intent()).findViewById(R.id.brp_launcher_preload_download).performClick();
        nothingStarted(); // pressed before the configs have loaded
        // A press before the configs load must not start the load job.
        assertFalse(Config.isStart);
        open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        PreLoadActivity p = follow(PreLoadActivity.class);
        assertTrue(until(Events::isUnzipCacheConfigLoaded, 15000));
        p.findViewById(R.id.brp_launcher_preload_download).performClick();
        LoadActivity l = follow(LoadActivity.class);
        // The first install removes the old directory before unpacking.
        assertFalse(file("old").exists());
        next(MainActivity.class);
        long all = 0;
        // Each of the three parts must have been requested and deleted after unpacking; their
        // served sizes add up to the total shown on screen.
        for (int i = 1; i <= 3; i++) {
            assertTrue(requested("GET edge-cdn.example/cdn/game/game.7z.00" + i));
            assertFalse(new File(l.getExternalCacheDir(), "game.7z.00" + i).exists());
            all += served("cdn/game/game.7z.00" + i).length();
        }
        // After the last part the title names game.7z.003 as 3/3 and the text reads the total "из"
        // the total, with the bar at 100.
        assertEquals("Загрузка game.7z.003... (3/3)", text(l, R.id.brp_launcher_load_progress_titile));
        String total = Utils.bytesIntoHumanReadable(all);
        assertEquals(total + " из " + total, text(l, R.id.brp_launcher_load_progress_text_2));
        assertEquals(100, ((ProgressBar) l.findViewById(R.id.brp_launcher_load_progress_bar)).getProgress());
        // Sizes of the unpacked files show the archive went to the game directory.
        assertEquals(3000, file("texdb/main.txt").length());
        assertEquals(1_400_000, file("models/gta3.img").length());
        assertTrue(file("SAMP/settings.ini").isFile());
        assertEquals(1, prefs().getInt("gameVersion", 0));
    }

    @Test
    public void mainScreenServersAndNews() throws Exception {
        write("SAMP/settings.ini", "[client]\nname=Ivan_Petrov\n");
        MainActivity m = main();
        // Server ids are shown 1-based and padded to two digits, so position 0 reads "01"; its
        // online text uses Config.serverOnline[0], 412.
        View first = row(m, R.id.brp_launcher_main_servers, 0), second = row(m, R.id.brp_launcher_main_servers, 1);
        assertEquals("412/1000", ((TextView) first.findViewById(R.id.online_count)).getText().toString());
        assertEquals("01", ((TextView) first.findViewById(R.id.server_Id)).getText().toString());
        assertEquals("02", ((TextView) second.findViewById(R.id.server_Id)).getText().toString());
        second.findViewById(R.id.server_bg).performClick();
        // The second row writes serverId 1 to settings.ini, a zero-based index, while the toast
        // says server №2.
        assertEquals("1", ini("SAMP/settings.ini").get("client", "serverId"));
        assertEquals("Вы выбрали сервер №2", toast());
        row(m, R.id.brp_launcher_main_news, 2).performClick();
        next(StoriesActivity.class);
        assertEquals(2, (int) Config.currentStoryPos);
        String[] names = Config.serverNames;
        Config.serverNames = null; // the main screen restored without a server list: one splash only
        open(MainActivity.class, new Intent());
        next(SplashActivity.class);
        nothingStarted();
        // Config.serverNames is restored so later tests start with the server list.
        Config.serverNames = names;
    }

    @Test
    public void playWithoutGameFilesThenWithCurrentFiles() throws Exception {
        account(newNick());
        versions(1, 1);
        MainActivity m = main();
        // With current versions but no texdb files, play shows a dialog whose positive button
        // opens SettingsActivity.
        play(m);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(SettingsActivity.class);
        write("texdb/main.txt", "x");
        play(m);
        // The intent for the app's GTASA is opened by hand so its launch of the core GTASA can be
        // checked.
        open(GTASA.class, next(GTASA.class));
        next(com.gardevia.core.GTASA.class);
    }

    @Test
    public void gameUpdateFetchesOnlyChangedFiles() throws Exception {
        account(newNick());
        // main.txt already has the 3000 bytes a first install gives it and cars.txt is stale; with
        // gameVersion 0 only cars.txt and skins.txt may be fetched.
        write("texdb/main.txt", "m".repeat(3000));
        write("texdb/cars.txt", "old");
        versions(0, 1);
        play(main());
        LoadActivity l = follow(LoadActivity.class);
        next(com.gardevia.core.GTASA.class);
        assertTrue(l.isFinishing());
        for (String f : new String[]{"cars.txt", "skins.txt"})
            assertTrue(f, FileUtils.contentEquals(file("texdb/" + f), served("cdn/cache/texdb/" + f)));
        assertFalse(requested("GET edge-cdn.example/cdn/cache/texdb/main.txt"));
        assertEquals("m".repeat(3000), FileUtils.readFileToString(file("texdb/main.txt"), "UTF-8"));
        // After the update gameVersion is stored as 1 and the load screen finishes on launching
        // the game.
        assertEquals(1, prefs().getInt("gameVersion", 0));
    }

    @Test
    public void launcherUpdate() throws Exception {
        // Raising version_launcher in the served config to 2 makes play download and offer a
        // launcher update.
        StandInServer.gameConfig.put("version_launcher", 2);
        account(newNick());
        play(main());
        LoadActivity l = follow(LoadActivity.class);
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(requested("GET edge-cdn.example/cdn/launcher/launcher.apk"));
        // While the edge host works, the origin host is never asked.
        assertFalse(StandInServer.requests.toString().contains("origin-cdn"));
        assertTrue(FileUtils.contentEquals(new File(l.getExternalCacheDir(), "launcher.apk"), served("cdn/launcher/launcher.apk")));
        View btn = l.findViewById(R.id.btn_launcher_install);
        assertEquals(View.VISIBLE, btn.getVisibility());
        btn.performClick();
        // The install button re-sends the same APK URI as the first install intent.
        assertEquals(install.getData(), next().getData());
    }

    @Test
    public void clientUpdateKeepsNickAndGraphics() throws Exception {
        String nick = newNick();
        account(nick);
        write("texdb/main.txt", "x");
        write("SAMP/settings.ini", String.format(OLD_SETTINGS, nick));
        // Game files current, client version 0: two LoadActivity rounds run before the main screen
        // returns.
        versions(1, 0);
        play(main());
        follow(LoadActivity.class);
        follow(LoadActivity.class);
        next(MainActivity.class);
        assertEquals(4096, file("SAMP/samp.dat").length());
        assertEquals(1, prefs().getInt("sampVersion", 0));
        Ini s = ini("SAMP/settings.ini");
        // The merged settings keep the nick and local graphics and msaa values, and take host from
        // the server file.
        assertEquals(nick, s.get("client", "name"));
        assertEquals("game.example", s.get("client", "host"));
        assertEquals("2", s.get("debug", "graphics"));
        assertEquals("4", s.get("debug", "msaa"));
    }

    @Test
    public void noNetworkThenTryAgain() throws Exception {
        write("SAMP/settings.ini", String.format(OLD_SETTINGS, "Ivan_Petrov"));
        Config.settingsFileURL = "https://edge-cdn.example/cdn/samp/settings.ini";
        Config.loadType = Config.eLoadType.SETTINGS_FILE;
        online(false);
        LoadActivity l = open(LoadActivity.class, new Intent());
        assertEquals("Соединение потеряно!", text(l, R.id.brp_launcher_load_progress_titile));
        View again = l.findViewById(R.id.tryagain_dlw_btn);
        // A try again while still offline leaves the button shown; once online the same press
        // hides it and the settings download completes.
        again.performClick();
        assertEquals(View.VISIBLE, again.getVisibility());
        online(true);
        again.performClick();
        assertEquals(View.GONE, again.getVisibility());
        next(MainActivity.class);
        assertTrue(requested("GET edge-cdn.example/cdn/samp/settings.ini"));
        assertEquals("game.example", ini("SAMP/settings.ini").get("client", "host"));
    }

    @Test
    public void emailRegisterVerifyCreateCharacter() throws Exception {
        // An empty name, so the new character's nick is what ends up in settings.ini.
        write("SAMP/settings.ini", "[client]\nname=\n");
        MainActivity m = main();
        await(m, Button.class, "Войти по почте").performClick();
        await(m, Button.class, "Создать аккаунт").performClick();
        String email = "r" + System.nanoTime() + "@mail.example", nick = newNick();
        await(m, EditText.class, "Почта").setText(email);
        await(m, EditText.class, "Пароль (от 8 символов)").setText("password1");
        await(m, EditText.class, "Повторите пароль").setText("password1");
        await(m, Button.class, "Зарегистрироваться").performClick();
        // The verification code is taken from AccountApi.mailbox for the new address.
        await(m, EditText.class, "Код из письма").setText(AccountApi.mailbox.get(email));
        await(m, Button.class, "Подтвердить").performClick();
        await(m, EditText.class, "Имя Фамилия").setText(NickName.display(nick));
        await(m, Button.class, "Создать персонажа").performClick();
        TextView chip = await(m, TextView.class, "★ " + NickName.display(nick));
        assertTrue(Auth.ready());
        assertEquals("Добро пожаловать, " + NickName.display(nick) + "!", toast());
        // The chip shows the nick in display form while settings.ini stores it as returned by
        // newNick.
        assertEquals(nick, ini("SAMP/settings.ini").get("client", "name"));
        chip.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(WebActivity.class);
        // The account page gets the session token in its URL fragment after t=.
        assertEquals("https://game.example/lk/#app=1&t=" + Auth.token(app), WebActivity.sUrl);
    }

    @Test
    public void settingsNickAndGraphics() throws Exception {
        write("SAMP/settings.ini", "[client]\nname=Ivan_Petrov\n[debug]\ngraphics=0\n");
        SettingsActivity s = open(SettingsActivity.class, new Intent());
        EditText nick = s.findViewById(R.id.brp_launcher_settings_nick);
        // Underscores show as spaces, and graphics=0 checks the low radio button.
        assertEquals("Ivan Petrov", nick.getText().toString());
        assertEquals(R.id.rb_launcher_graphics_low, ((RadioGroup) s.findViewById(R.id.rg_launcher_graphics)).getCheckedRadioButtonId());
        s.findViewById(R.id.rb_launcher_graphics_high).performClick();
        // Picking high writes graphics=2 at once, before leaving the screen.
        assertEquals("2", ini("SAMP/settings.ini").get("debug", "graphics"));
        nick.setText("sergey  volkov");
        s.findViewById(R.id.brp_launcher_settings_back).performClick();
        next(MainActivity.class);
        // "sergey  volkov" is saved on back as Sergey_Volkov: each word capitalised and the double
        // space turned into one underscore.
        assertEquals("Sergey_Volkov", ini("SAMP/settings.ini").get("client", "name"));

        Auth.setMe(app, new JSONObject().put("nick", "Anna_Orlova"));
        nick = open(SettingsActivity.class, new Intent()).findViewById(R.id.brp_launcher_settings_nick);
        assertEquals("Anna Orlova", nick.getText().toString());
        // Once Auth holds a profile nick, the field shows that nick and cannot be edited.
        assertFalse(nick.isEnabled());
    }

    @Test
    public void storiesSkipReverseThenTimedComplete() throws Exception {
        MainActivity m = main();
        ShadowChoreographer.setPaused(true); // Robolectric would run a story timer out in one idle step
        row(m, R.id.brp_launcher_main_news, 1).performClick();
        StoriesActivity s = follow(StoriesActivity.class);
        Button more = s.findViewById(R.id.brp_launcher_stories_more_btn);
        // Story 1 has no more button; skip moves to story 2, which shows Пополнить, and reverse
        // returns to story 1.
        assertEquals(Config.storyDescription[1], text(s, R.id.brp_launcher_stories_description));
        assertEquals(View.GONE, more.getVisibility());
        s.findViewById(R.id.brp_launcher_stories_skip).performClick();
        assertEquals(Config.storyDescription[2], text(s, R.id.brp_launcher_stories_description));
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("Пополнить", more.getText().toString());
        s.findViewById(R.id.brp_launcher_stories_reverse).performClick();
        assertEquals(Config.storyDescription[1], text(s, R.id.brp_launcher_stories_description));
        ShadowChoreographer.setPaused(false);
        // With the choreographer running again, 9 s of looper time lets the story timers run out
        // and return to MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        next(MainActivity.class);
    }

    @Test
    public void webDonateAndPassedUrl() throws Exception {
        main().findViewById(R.id.brp_launcher_main_donate).performClick();
        WebActivity w = follow(WebActivity.class);
        WebView web = w.findViewById(R.id.brp_launcher_web_web_view);
        assertEquals("https://game.example/donate", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        // With history in the WebView, back calls goBack once instead of closing the screen.
        w.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        WebActivity.sUrl = "https://game.example/support";
        WebActivity.sTitle = "Поддержка";
        w = open(WebActivity.class, new Intent());
        assertEquals("https://game.example/support", shadowOf((WebView) w.findViewById(R.id.brp_launcher_web_web_view)).getLastLoadedUrl());
        assertEquals("Поддержка", text(w, R.id.brp_launcher_web_title));
        // sUrl and sTitle are used once and cleared on read, so the next open falls back to the
        // donate page.
        assertNull(WebActivity.sUrl);
        assertNull(WebActivity.sTitle);
        w.onBackPressed();
        next(MainActivity.class);
        w = open(WebActivity.class, new Intent());
        assertEquals("https://game.example/donate", shadowOf((WebView) w.findViewById(R.id.brp_launcher_web_web_view)).getLastLoadedUrl());
    }

    @Test
    public void authReturnOpensSplashOnlyAsTaskRoot() throws Exception {
        AuthReturnActivity a = open(AuthReturnActivity.class, new Intent(Intent.ACTION_VIEW));
        Intent i = next(SplashActivity.class);
        // As task root, AuthReturnActivity starts the splash in a new task and finishes.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(a.isFinishing());

        ActivityController<AuthReturnActivity> c = Robolectric.buildActivity(AuthReturnActivity.class);
        shadowOf(c.get()).setIsTaskRoot(false);
        // When it is not the task root it only finishes, starting nothing.
        assertTrue(c.setup().get().isFinishing());
        nothingStarted();
    }
}
