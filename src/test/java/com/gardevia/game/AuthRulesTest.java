/*
 * Checks Auth's session and error rules and the login panel inside MainActivity, driving each
 * against StandInServer through the app's own views. Hidden state is reached by reflection: set
 * overwrites the static sToken of Auth to act like an app restart, and overwrites fields of the
 * panel object kept in MainActivity.mAuth to force a wrong poll key or an expired poll start. call
 * turns the asynchronous Auth.post into a result pair of status code and error text. Quoted texts
 * are the exact messages the panel must show.
 */
package com.gardevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevia.game.activity.MainActivity;
import com.gardevia.game.auth.Auth;
import com.gardevia.game.network.OurTls;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;

/** Rules of Auth (session, errors) and AuthPanel (providers, provider poll, 401, e-mail forms). */
public class AuthRulesTest extends LauncherTestBase {

    /**
     * Takes either an instance or a Class; for a Class the static field is written with a null
     * target, as Field.set needs for statics. getDeclaredField looks only in that exact class, not
     * its superclasses.
     */
    private static void set(Object o, String name, Object v) throws Exception {
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        f.set(o instanceof Class ? null : o, v);
    }

    private Object[] call(String path, JSONObject body) throws Exception {
        Object[] out = new Object[2];
        // The error text is stored before the code, so once out[0] is set out[1] already holds its
        // value; a code of 0 is a boxed Integer and still counts as non-null.
        Auth.post(app, path, body, (c, j, e) -> {
            out[1] = e;
            out[0] = c;
        });
        // The request must report back within 15 000 ms, or the test fails here rather than
        // reading an empty result.
        assertTrue(until(() -> out[0] != null, 15000));
        return out;
    }

    @Test
    public void sessionOutlivesRestartOnlyWhenRemembered() throws Exception {
        Auth.setSession(app, "kept", true);
        set(Auth.class, "sToken", null);
        // With sToken cleared, as after a restart, a session saved with remember true is still
        // returned.
        assertEquals("kept", Auth.token(app));
        Auth.setSession(app, "memory", false);
        assertEquals("memory", Auth.token(app));
        set(Auth.class, "sToken", null);
        // A session set with remember false exists only in sToken, so clearing that field leaves
        // no token at all.
        assertNull(Auth.token(app));
        Auth.clearSession(app);
        // clearSession also resets the remember flag, not just the token.
        assertFalse(Auth.remember(app));
    }

    @Test
    public void errorsCarryServerTextOrCodeZeroWithoutConnection() throws Exception {
        Object[] r = call("/email/login", new JSONObject().put("email", "nobody@mail.example").put("password", "password1"));
        // A wrong password comes back as HTTP 400 with the server's own message passed through as
        // the error text.
        assertEquals(400, r[0]);
        assertEquals("Неверная почта или пароль", r[1]);
        // Putting back the platform default SSL factory makes the HTTPS call fail before any
        // response, which Auth must report as code 0 with its no-connection text; finally
        // reinstalls OurTls so later tests can connect.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        try {
            r = call("/auth/providers", null);
        } finally {
            OurTls.install(app);
        }
        assertEquals(0, r[0]);
        assertEquals("Нет связи с сервером. Проверьте интернет", r[1]);
    }

    @Test
    public void missingProviderDimmedAndNotStarted() throws Exception {
        MainActivity m = main();
        Button vk = await(m, Button.class, "Войти через ВКонтакте (в разработке)");
        // A provider that is not available is drawn at 0.45 alpha, while a working one such as
        // Telegram stays at full opacity.
        assertEquals(0.45f, vk.getAlpha(), 0.001f);
        assertEquals(1f, await(m, Button.class, "Войти через Telegram").getAlpha(), 0f);
        vk.performClick();
        assertTrue(toast().startsWith("Этот способ входа ещё в разработке"));
        // After 200 ms of idling, tapping the dimmed button must not have sent an auth/begin
        // request.
        idle(200);
        assertFalse(requested("POST game.example/api/auth/begin"));
    }

    private static void pollTick() {
        // Moves the main looper clock 2100 ms forward, which in these tests is enough for the
        // panel's next provider poll to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private Intent beginTelegram(MainActivity m) throws Exception {
        await(m, Button.class, "Войти через Telegram").performClick();
        await(m, TextView.class, "Подтвердите в Telegram");
        // Starting a provider login opens a browser with ACTION_VIEW; its URL is used later to
        // confirm the login.
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser;
    }

    @Test
    public void providerPollErrorDeadlineAndConfirmed() throws Exception {
        MainActivity m = main();
        Field f = MainActivity.class.getDeclaredField("mAuth");
        f.setAccessible(true);
        Object panel = f.get(m);

        beginTelegram(m);
        set(panel, "mPollKey", "wrong");
        // With a poll key the server does not know, the next poll ends the attempt with the
        // not-found message.
        pollTick();
        await(m, TextView.class, "Вход не найден, начните заново");

        beginTelegram(m);
        set(panel, "mPollStart", System.currentTimeMillis() - 16 * 60_000L);
        // Poll start pushed 16 minutes into the past makes the next poll hit its deadline and show
        // the timeout message.
        pollTick();
        await(m, TextView.class, "Время на вход истекло, попробуйте ещё раз");

        Intent browser = beginTelegram(m);
        // Opening the browser URL confirms the login on the server, so the following poll finds
        // it, fills the name field from the account and stores a token.
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            in.readAllBytes();
        }
        pollTick();
        assertEquals("Иван Петров", await(m, EditText.class, "Имя Фамилия").getText().toString());
        assertNotNull(Auth.token(app));
    }

    @Test
    public void rejectedSessionReturnsToLogin() throws Exception {
        Auth.setSession(app, "stale", true);
        MainActivity m = main();
        // The stale remembered token is rejected when the main screen checks it, which sends the
        // panel back to the e-mail login with an expiry message.
        await(m, TextView.class, "Сессия истекла — войдите снова");
        await(m, Button.class, "Войти по почте");
        assertNull(Auth.token(app));
        // The token saved in the ussr_auth preferences is removed as well, not only the one held
        // in memory.
        assertNull(app.getSharedPreferences("ussr_auth", 0).getString("token", null));
    }

    @Test
    public void emailFormsCheckLocallyThenShowServerError() throws Exception {
        String email = account(null);
        Auth.clearSession(app);
        MainActivity m = main();
        await(m, Button.class, "Войти по почте").performClick();
        await(m, Button.class, "Войти").performClick();
        await(m, TextView.class, "Введите почту и пароль");
        await(m, Button.class, "Создать аккаунт").performClick();
        EditText mail = await(m, EditText.class, "Почта"), p1 = await(m, EditText.class, "Пароль (от 8 символов)"),
                p2 = await(m, EditText.class, "Повторите пароль");
        Button reg = await(m, Button.class, "Зарегистрироваться");
        // The request log is cleared so requested below sees only what this loop sends.
        StandInServer.requests.clear();
        for (String[] c : new String[][]{{"no-at", "password1", "password1", "Проверьте адрес почты"},
                {email, "short", "short", "Пароль — не короче 8 символов"},
                {email, "password1", "password2", "Пароли не совпадают"},
                {email, "password1", "password1", "Эта почта уже зарегистрирована"}}) {
            mail.setText(c[0]);
            p1.setText(c[1]);
            p2.setText(c[2]);
            reg.performClick();
            await(m, TextView.class, c[3]);
            // Only the last case passes every local check (address with @, 8+ characters, matching
            // passwords), so only it may reach POST /email/register, where the server answers that
            // the address is taken.
            assertEquals(c[3].startsWith("Эта"), requested("POST game.example/api/email/register"));
        }
    }
}
