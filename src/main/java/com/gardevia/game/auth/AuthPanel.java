/*
 * Builds a sign-in overlay in code on top of the host Activity's content view and leads the user
 * through a series of screens: provider or email sign-in, then creating or linking a character,
 * ending in readiness. Every screen reuses one overlay and card through card(), which clears the
 * previous screen, and show(), which attaches and raises it; hide() stops polling and hides the
 * overlay. Provider sign-in calls /auth/begin, opens the returned URL and then polls /auth/poll on
 * a main-looper Handler every 2 s, or 4 s while paused, for up to 15 minutes. When a session and
 * character are ready, the nick is written to SAMP/settings.ini and a nick chip is shown that
 * opens an account dialog. mPlayAfterReady records that Play asked for readiness, and only then is
 * Listener.onReady fired.
 */
package com.gardevia.game.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardevia.game.activity.WebActivity;
import com.gardevia.game.utils.NickName;
import com.gardevia.game.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.net.URLEncoder;

import org.ini4j.Ini;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Оверлей-авторизация поверх любого Activity — только из Java, без правок layout.
 * Сначала экран входа (Telegram / Google / ВКонтакте / почта), затем «Создать персонажа» либо
 * «привязать старого». Привязанный ник пишется в SAMP/settings.ini.
 *
 * После входа плашка «Ник Фамилия» показывается над основным UI и по тапу открывает
 * меню аккаунта с переходом в личный кабинет.
 */
public final class AuthPanel {

    /**
     * Invoked from onReadyInternal only while mPlayAfterReady is set, which checkReady does. A
     * null listener is allowed, and then nothing is called.
     */
    public interface Listener {
        /** Персонаж есть и сессия активна — можно стартовать игру. */
        void onReady();
    }

    // Палитра
    private static final int RED = 0xFFC8102E;
    private static final int GOLD = 0xFFF5C542;
    private static final int CARD = 0xFF1F0B0C;
    private static final int BORDER = 0xFF7A5A1F;
    private static final int CREAM = 0xFFF3E6C8;
    private static final int MUTED = 0xFFD9C9A8;
    private static final int DIM = 0xFF9B8A6C;
    /**
     * Text color of every status line created through status().
     */
    private static final int ERR = 0xFFFF6B6B;

    /**
     * Delay between /auth/poll requests while resumed; mPollTask doubles it to 4000 ms while
     * paused.
     */
    private static final long POLL_MS = 2000;
    /**
     * Deadline counted from mPollStart and checked before each request, so the login window closes
     * after 900000 ms even if the server never reports "expired".
     */
    private static final long POLL_MAX_MS = 15 * 60 * 1000; // 15 минут на вход в браузере

    private final Activity mAct;
    private final Listener mListener;
    /**
     * Bound to the main looper so that poll runs are queued on the UI thread; the same handler is
     * used to remove pending poll runs.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private FrameLayout mOverlay;
    private LinearLayout mCard;
    /**
     * Created lazily by updateChip, added once to android.R.id.content and reused afterwards.
     */
    private TextView mChip;
    /**
     * Cleared by onPause and set by onResume; mPollTask reads it only to choose the delay before
     * the next poll.
     */
    private boolean mResumed = true;

    /**
     * Value of the "remember me" checkbox, loaded from Auth.remember in start and passed to
     * Auth.setSession whenever a token arrives.
     */
    private boolean mRemember = true;
    /**
     * Set by checkReady when Play is pressed before readiness. start uses it to choose between
     * hiding silently and onReadyInternal, and onReadyInternal clears it before calling the
     * listener.
     */
    private boolean mPlayAfterReady = false;

    // состояние активного входа через провайдера
    private String mLoginId, mPollKey, mLoginUrl, mLoginProvider;
    /**
     * True from a successful /auth/begin until stopPolling or a terminal poll result; both
     * mPollTask and its response callback check it, so stale runs end.
     */
    private boolean mPolling;
    /**
     * Wall-clock start used for the POLL_MAX_MS cut-off.
     */
    private long mPollStart;

    public AuthPanel(Activity activity, Listener listener) {
        mAct = activity;
        mListener = listener;
    }

    /**
     * Старт входа. Нет сессии → экран входа, иначе сверяем её с сервером и сразу в игру
     * либо к персонажу. Если есть сохранённый ник — подгрузка молча, без заставки;
     * экран загрузки — только при первом входе на устройстве или вручную.
     */
    public void start() {
        // The public entry counts as an automatic launch, so a saved nick allows the quiet path.
        start(false);
    }

    /**
     * afterManualLogin is true from checkReady, and from retry when Play started the flow. In that
     * case the loading screen is always shown and network errors lead to the retry screen.
     */
    private void start(boolean afterManualLogin) {
        mRemember = Auth.remember(mAct);
        // Without a token there is nothing to check with the server, so the flow goes straight to
        // sign-in.
        if (Auth.token(mAct) == null) {
            showLogin(null);
            return;
        }
        // Nick saved in the "ussr_auth" preferences; the empty default means none has been saved
        // on this device.
        String savedNick = mAct.getApplicationContext().getSharedPreferences("ussr_auth", Activity.MODE_PRIVATE).getString("nick", "");
        // Quiet mode means an automatic start with a saved nick. Example: start() with a saved
        // nick gives quiet = true, so no loading card is shown and a failed /me other than 401 is
        // ignored, which leaves the main UI usable.
        boolean quiet = !afterManualLogin && !savedNick.isEmpty();
        if (!quiet) showLoading("Вход…");
        // /me checks the token. A 200 replaces the cached profile, and a 401 means the session is
        // no longer valid.
        Auth.get(mAct, "/me", (code, resp, err) -> {
            if (code == 200) {
                Auth.setMe(mAct, resp);
                if (Auth.ready()) {
                    // Automatic start: close the overlay and refresh the nick file and chip,
                    // without a greeting and without onReady.
                    if (!mPlayAfterReady) {
                        hide();
                        writeNick(mAct, Auth.nick());
                        updateChip();
                    } else {
                        onReadyInternal();
                    }
                } else {
                    // The session is valid but no character is ready yet, so ask for one.
                    showCharacter(null);
                }
            } else if (code == 401) {
                // The stored session is cleared before sign-in is shown, so a later start() does
                // not check the dead token again.
                Auth.clearSession(mAct);
                showLogin("Сессия истекла — войдите снова");
            } else if (!quiet) {
                showRetry(err);
            }
        });
    }

    /**
     * Restarts a pending poll at once on return, for example from the browser or Telegram, instead
     * of waiting out a possibly doubled delay. Removing the pending run first keeps a single poll
     * chain.
     */
    public void onResume() {
        mResumed = true;
        if (mPolling) {
            mHandler.removeCallbacks(mPollTask);
            mHandler.post(mPollTask);
        }
    }

    public void onPause() {
        // Only changes the delay chosen for the next poll; polling itself continues.
        mResumed = false;
    }

    /**
     * Кнопка «Играть»: если всё готово — true (запускать игру, мгновенно), иначе открываем
     * авторизацию и возвращаем false — игра стартует сама по Listener.onReady после входа.
     */
    public boolean checkReady() {
        // Fast path: returns true with no UI at all.
        if (Auth.ready()) return true;
        // Remembers that Play asked, so the eventual onReadyInternal fires Listener.onReady.
        mPlayAfterReady = true;
        if (Auth.token(mAct) == null) {
            showLogin(null);
        } else {
            // сессия есть, но персонаж не готов — проверяем её на сервере
            start(true);
        }
        // On false the caller must not start the game; it waits for onReady instead.
        return false;
    }

    // ---------------- шаг 1: вход ----------------

    private void showLogin(String error) {
        // Cancels any provider poll, since this screen restarts sign-in; it is also reached from
        // timeouts and from Cancel.
        stopPolling();
        LinearLayout root = card();
        header(root, "Вход в игру", "Войдите один раз — дальше «Играть» без пароля");

        // Each provider button keeps its provider id, and the same id is searched for in the
        // /auth/providers list below.
        Button tg = providerButton(root, "Войти через Telegram", 0xFF229ED9, 0xFFFFFFFF, "tg");
        Button google = providerButton(root, "Войти через Google", 0xFFFFFFFF, 0xFF1F1F1F, "google");
        Button vk = providerButton(root, "Войти через ВКонтакте", 0xFF0077FF, 0xFFFFFFFF, "vk");
        Button email = button(root, "Войти по почте", 0xFF3A1A1B, CREAM, true);
        // Opens the email form with an empty address.
        email.setOnClickListener(v -> showEmailLogin(null, ""));

        final CheckBox remember = new CheckBox(mAct);
        remember.setText("Запомнить меня");
        remember.setTextColor(CREAM);
        remember.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        remember.setChecked(mRemember);
        remember.setButtonTintList(ColorStateList.valueOf(GOLD));
        // Only the in-memory flag changes here; it reaches storage when a token is saved through
        // Auth.setSession.
        remember.setOnCheckedChangeListener((b, c) -> mRemember = c);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(10);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(remember, rp);

        // Shows the error if one is given; otherwise the status line stays hidden.
        status(root, error);

        small(root, "Аккаунт привязывается к Telegram, Google или почте. Пароль в игре вводить не нужно.");
        // The card is shown before the providers request returns, so all buttons start active and
        // may be dimmed later.
        show();

        // Какие способы реально настроены на сервере; остальные приглушаем с пометкой,
        // а нажатие на такой покажет понятное сообщение вместо ошибки.
        Auth.get(mAct, "/auth/providers", (code, resp, err) -> {
            JSONArray provs = resp.optJSONArray("providers");
            // Any non-200 response leaves every button active.
            if (code != 200 || provs == null) return; // сервер не ответил — оставляем как есть
            // Matching is done on the array's JSON text, so each provider id is looked up as a
            // quoted string.
            String list = provs.toString();
            dimIfMissing(vk, list, "vk");
            dimIfMissing(tg, list, "tg");
            dimIfMissing(google, list, "google");
            dimIfMissing(email, list, "email");
        });
    }

    private void dimIfMissing(Button b, String list, String provider) {
        // Quoted match. For the list ["tg","email"], provider vk looks for "vk" with its quotes,
        // finds nothing, and the button is dimmed; the quotes also keep an id from matching inside
        // a longer one.
        if (list.contains("\"" + provider + "\"")) return;
        b.setAlpha(0.45f);
        b.setText(b.getText() + " (в разработке)");
        // providerButton's click handler reads this tag and shows a toast instead of starting
        // login.
        b.setTag("off");
    }

    private Button providerButton(LinearLayout root, String text, int bg, int fg, final String provider) {
        Button b = button(root, text, bg, fg, true);
        // The tag is read at click time, so dimming applied after the card is shown still takes
        // effect.
        b.setOnClickListener(v -> {
            if ("off".equals(v.getTag())) {
                Toasty.info(mAct, "Этот способ входа ещё в разработке. Пока войдите через другой").show();
                return;
            }
            beginLogin(provider);
        });
        return b;
    }

    // ---------------- загрузка / ожидание ----------------

    private void showLoading(String text) {
        // Loading card: logo-only header (null title and subtitle) and an indeterminate spinner.
        LinearLayout root = card();
        header(root, null, null);
        ProgressBar pb = new ProgressBar(mAct);
        pb.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(8);
        root.addView(pb, lp);
        text(root, text, 16, CREAM, false, dp(12));
        show();
    }

    private void showRetry(String err) {
        LinearLayout root = card();
        // Falls back to a generic message when the callback gives no error text.
        header(root, "Нет связи", err != null ? err : "Сервер входа недоступен");
        Button retry = button(root, "Повторить", RED, 0xFFFFFFFF, true);
        // Retry keeps the Play intent. If Play started the flow, start(true) runs and onReady
        // still fires; otherwise start(false) may take the quiet path.
        retry.setOnClickListener(v -> start(mPlayAfterReady));
        show();
    }

    private void showWaiting() {
        LinearLayout root = card();
        // Telegram gets its own instructions, because the bot has to be started in the app rather
        // than on a web page.
        boolean tg = "tg".equals(mLoginProvider);
        header(root, tg ? "Подтвердите в Telegram" : "Подтвердите вход",
                tg ? "В Telegram нажмите «Начать» (Start) у бота @sample_auth_bot, затем вернитесь сюда."
                        : "Разрешите вход на открывшейся странице, затем вернитесь сюда.");
        ProgressBar pb = new ProgressBar(mAct);
        pb.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dp(4);
        lp.bottomMargin = dp(6);
        root.addView(pb, lp);
        Button open = button(root, tg ? "Открыть Telegram ещё раз" : "Открыть страницу ещё раз",
                0xFF3A1A1B, CREAM, true);
        // Reopens the URL kept from /auth/begin; polling continues meanwhile.
        open.setOnClickListener(v -> openLoginUrl());
        Button cancel = button(root, "Отмена", 0, DIM, false);
        // Cancel goes through showLogin, which stops polling.
        cancel.setOnClickListener(v -> showLogin(null));
        // Hidden status line, so that mStatus points into this card.
        status(root, null);
        show();
    }

    // ---------------- шаг 2: персонаж ----------------

    private void showCharacter(String error) {
        // Stops polling, because a successful poll can lead here.
        stopPolling();
        LinearLayout root = card();
        header(root, "Ваш персонаж",
                "Придумайте имя и фамилию — так вас будут видеть в игре. Русскими или английскими буквами.");

        final EditText nick = input(root, "Имя Фамилия", false);
        JSONObject me = Auth.me();
        // Prefill order: the profile's existing nick in display form, else the server's "suggest"
        // value, else empty.
        if (me != null && !me.optString("nick").isEmpty()) {
            nick.setText(NickName.display(me.optString("nick")));
        } else if (me != null) {
            nick.setText(me.optString("suggest", ""));
        }

        final Button primary = button(root, "Создать персонажа", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            // Normalizes first, then validates; validate returns an error message, or null when
            // the name is accepted.
            String name = NickName.normalize(nick.getText().toString());
            String bad = NickName.validate(name);
            if (bad != null) {
                setStatus(status, bad);
                return;
            }
            hideKeyboard(nick);
            // Disabled while the request is in flight so a second create cannot be sent; every
            // response branch enables it again.
            primary.setEnabled(false);
            JSONObject body = new JSONObject();
            try {
                body.put("nick", name);
            } catch (Exception ignored) {
            }
            // A 200 returns the updated profile, which becomes Auth's cached me. A 401 drops the
            // session and returns to sign-in with the server's message.
            Auth.post(mAct, "/character/create", body, (c, r, e) -> {
                primary.setEnabled(true);
                if (c == 200) {
                    Auth.setMe(mAct, r);
                    onReadyInternal();
                } else if (c == 401) {
                    Auth.clearSession(mAct);
                    showLogin(e);
                } else {
                    setStatus(status, e);
                }
            });
        });
        // Done on the keyboard acts like pressing the primary button, validation included.
        nick.setOnEditorActionListener((tv, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                primary.performClick();
                return true;
            }
            return false;
        });

        Button link = button(root, "У меня уже есть персонаж", 0xFF3A1A1B, CREAM, true);
        link.setOnClickListener(v -> showLink(null));

        Button out = button(root, "Выйти (другой аккаунт)", 0, DIM, false);
        // logout clears the session locally and returns to sign-in, so another account can be
        // used.
        out.setOnClickListener(v -> logout());
        show();
    }

    // ---------------- привязка старого аккаунта ----------------

    private void showLink(String error) {
        // Reached only from the character screen; Back returns there.
        LinearLayout root = card();
        header(root, "Привязать персонажа",
                "Введите ник и пароль персонажа, на котором вы уже играли. Это нужно один раз — дальше вход без пароля.");

        final EditText nick = input(root, "Имя Фамилия", false);
        final EditText pass = input(root, "Пароль от персонажа", true);
        final Button primary = button(root, "Привязать", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            String name = NickName.normalize(nick.getText().toString());
            String password = pass.getText().toString();
            // Only emptiness is checked locally; the server checks the nick and password.
            if (name.isEmpty() || password.isEmpty()) {
                setStatus(status, "Введите ник и пароль");
                return;
            }
            hideKeyboard(pass);
            primary.setEnabled(false);
            JSONObject body = new JSONObject();
            try {
                body.put("nick", name);
                body.put("password", password);
            } catch (Exception ignored) {
            }
            // Outcomes are handled as in character creation: 200 finishes readiness, 401 restarts
            // sign-in, and anything else is shown inline.
            Auth.post(mAct, "/character/link", body, (c, r, e) -> {
                primary.setEnabled(true);
                if (c == 200) {
                    Auth.setMe(mAct, r);
                    onReadyInternal();
                } else if (c == 401) {
                    Auth.clearSession(mAct);
                    showLogin(e);
                } else {
                    setStatus(status, e);
                }
            });
        });

        Button back = button(root, "Назад", 0, DIM, false);
        back.setOnClickListener(v -> showCharacter(null));
        show();
    }

    // ---------------- вход/регистрация по почте ----------------

    private void showEmailLogin(String error, String prefillEmail) {
        // Stops provider polling so that a pending poll cannot replace this form.
        stopPolling();
        LinearLayout root = card();
        header(root, "Вход по почте", "Введите почту и пароль от аккаунта СССР Mobile");

        final EditText email = input(root, "Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The prefill carries the address between the login, register, reset and code screens.
        email.setText(prefillEmail);
        final EditText pass = input(root, "Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button primary = button(root, "Войти", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            String addr = email.getText().toString().trim();
            // The password is checked by length without building a string.
            if (addr.isEmpty() || pass.getText().length() == 0) {
                setStatus(status, "Введите почту и пароль");
                return;
            }
            hideKeyboard(pass);
            primary.setEnabled(false);
            JSONObject b = new JSONObject();
            try {
                b.put("email", addr);
                b.put("password", pass.getText().toString());
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/login", b, (c, r, e) -> {
                primary.setEnabled(true);
                // Any non-200 response is shown inline; the button was already enabled again
                // above.
                if (c != 200) {
                    setStatus(status, e);
                    return;
                }
                // An unverified address returns need_verify instead of a token. The user goes to
                // the code screen with the address echoed by the server, or the typed one if it is
                // absent.
                if ("need_verify".equals(r.optString("status"))) {
                    showEmailCode(r.optString("email", addr), null); // ещё не подтверждена — шлём код
                    return;
                }
                // Otherwise the response carries token and me, which onToken handles.
                onToken(r);
            });
        });

        Button reg = button(root, "Создать аккаунт", 0xFF3A1A1B, CREAM, true);
        // Carries the typed address into the register form; the reset button below does the same.
        reg.setOnClickListener(v -> showEmailRegister(null, email.getText().toString().trim()));
        Button forgot = button(root, "Забыли пароль?", 0, DIM, false);
        forgot.setOnClickListener(v -> showEmailReset(null, email.getText().toString().trim()));
        Button back = button(root, "Назад", 0, DIM, false);
        back.setOnClickListener(v -> showLogin(null));
        show();
    }

    private void showEmailRegister(String error, String prefillEmail) {
        LinearLayout root = card();
        header(root, "Регистрация", "На почту придёт код из 6 цифр — так мы проверим, что она ваша");

        final EditText email = input(root, "Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefillEmail);
        final EditText pass = input(root, "Пароль (от 8 символов)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText pass2 = input(root, "Повторите пароль",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button primary = button(root, "Зарегистрироваться", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            String addr = email.getText().toString().trim();
            String p1 = pass.getText().toString();
            // Client-side checks only: a non-empty address containing @, at least 8 characters,
            // and equal entries. Example: "abc" fails the first check, and "a@b" with a
            // 7-character password fails the length check (7 < 8).
            if (addr.isEmpty() || !addr.contains("@")) {
                setStatus(status, "Проверьте адрес почты");
                return;
            }
            if (p1.length() < 8) {
                setStatus(status, "Пароль — не короче 8 символов");
                return;
            }
            if (!p1.equals(pass2.getText().toString())) {
                setStatus(status, "Пароли не совпадают");
                return;
            }
            hideKeyboard(pass2);
            primary.setEnabled(false);
            JSONObject b = new JSONObject();
            try {
                b.put("email", addr);
                b.put("password", p1);
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/register", b, (c, r, e) -> {
                primary.setEnabled(true);
                if (c == 200) {
                    // Registration does not sign in. The code screen confirms the address, and its
                    // /email/verify response carries the token.
                    showEmailCode(r.optString("email", addr), null);
                } else {
                    setStatus(status, e);
                }
            });
        });
        Button back = button(root, "Назад", 0, DIM, false);
        back.setOnClickListener(v -> showEmailLogin(null, email.getText().toString().trim()));
        show();
    }

    /** Экран ввода кода из письма — для подтверждения почты. */
    private void showEmailCode(String email, String error) {
        LinearLayout root = card();
        header(root, "Подтвердите почту",
                "Мы отправили код на " + email + ". Если письма нет — проверьте папку «Спам».");
        // Numeric keyboard. The code is trimmed but otherwise checked only by the server.
        final EditText code = input(root, "Код из письма", InputType.TYPE_CLASS_NUMBER);
        code.setGravity(Gravity.CENTER);
        final Button primary = button(root, "Подтвердить", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        // No local check: an empty code is still sent, and the server's error is shown.
        primary.setOnClickListener(v -> {
            hideKeyboard(code);
            primary.setEnabled(false);
            JSONObject b = new JSONObject();
            try {
                b.put("email", email);
                b.put("code", code.getText().toString().trim());
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/verify", b, (c, r, e) -> {
                primary.setEnabled(true);
                // Success yields a session exactly as email login does.
                if (c == 200) onToken(r);
                else setStatus(status, e);
            });
        });
        code.setOnEditorActionListener((tv, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                primary.performClick();
                return true;
            }
            return false;
        });
        Button resend = button(root, "Отправить код ещё раз", 0xFF3A1A1B, CREAM, true);
        // Resend uses purpose "verify". The button stays enabled, success is reported with a toast
        // and failure in the status line.
        resend.setOnClickListener(v -> {
            JSONObject b = new JSONObject();
            try {
                b.put("email", email);
                b.put("purpose", "verify");
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/resend", b, (c, r, e) -> {
                if (c == 200) Toasty.success(mAct, "Код отправлен ещё раз").show();
                else setStatus(status, e);
            });
        });
        Button back = button(root, "Назад", 0, DIM, false);
        // Back goes to the login form with this address prefilled.
        back.setOnClickListener(v -> showEmailLogin(null, email));
        show();
    }

    private void showEmailReset(String error, String prefillEmail) {
        LinearLayout root = card();
        header(root, "Новый пароль", "Пришлём на почту код, затем задайте новый пароль");
        final EditText email = input(root, "Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(prefillEmail);
        final Button primary = button(root, "Отправить код", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            String addr = email.getText().toString().trim();
            // Same address check as registration.
            if (addr.isEmpty() || !addr.contains("@")) {
                setStatus(status, "Проверьте адрес почты");
                return;
            }
            hideKeyboard(email);
            primary.setEnabled(false);
            JSONObject b = new JSONObject();
            try {
                b.put("email", addr);
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/reset-request", b, (c, r, e) -> {
                primary.setEnabled(true);
                // The next screen gets the address echoed by the server, or the typed one.
                if (c == 200) showEmailResetCode(r.optString("email", addr), null);
                else setStatus(status, e);
            });
        });
        Button back = button(root, "Назад", 0, DIM, false);
        back.setOnClickListener(v -> showEmailLogin(null, email.getText().toString().trim()));
        show();
    }

    private void showEmailResetCode(String email, String error) {
        LinearLayout root = card();
        header(root, "Новый пароль",
                "Если " + email + " зарегистрирована, на неё пришёл код. Проверьте и папку «Спам».");
        final EditText code = input(root, "Код из письма", InputType.TYPE_CLASS_NUMBER);
        code.setGravity(Gravity.CENTER);
        final EditText pass = input(root, "Новый пароль (от 8 символов)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button primary = button(root, "Сменить пароль и войти", RED, 0xFFFFFFFF, true);
        final TextView status = status(root, error);
        primary.setOnClickListener(v -> {
            // Only the new password's length is checked here; the server validates the code.
            if (pass.getText().length() < 8) {
                setStatus(status, "Пароль — не короче 8 символов");
                return;
            }
            hideKeyboard(pass);
            primary.setEnabled(false);
            JSONObject b = new JSONObject();
            try {
                b.put("email", email);
                b.put("code", code.getText().toString().trim());
                b.put("password", pass.getText().toString());
            } catch (Exception ignored) {
            }
            Auth.post(mAct, "/email/reset", b, (c, r, e) -> {
                primary.setEnabled(true);
                // A successful reset returns a session, so the user is signed in directly.
                if (c == 200) onToken(r);
                else setStatus(status, e);
            });
        });
        Button back = button(root, "Назад", 0, DIM, false);
        back.setOnClickListener(v -> showEmailLogin(null, email));
        show();
    }

    /** Сессия из ответа /email/login|verify|reset — дальше обычный путь по готовности. */
    private void onToken(JSONObject r) {
        // Stores the token according to the remember flag, then the profile; Auth.ready then
        // decides whether a character step is still needed.
        Auth.setSession(mAct, r.optString("token"), mRemember);
        Auth.setMe(mAct, r.optJSONObject("me"));
        if (Auth.ready()) onReadyInternal();
        else showCharacter(null);
    }

    private void onReadyInternal() {
        // hide also stops any polling.
        hide();
        // The nick is written before the listener runs.
        writeNick(mAct, Auth.nick());
        updateChip();
        Toasty.success(mAct, "Добро пожаловать, " + NickName.display(Auth.nick()) + "!").show();
        // The flag is cleared before the call, so a later readiness, for example after logout and
        // a new sign-in, does not start the game unless Play is pressed again.
        if (mPlayAfterReady) {
            mPlayAfterReady = false;
            if (mListener != null) mListener.onReady();
        }
    }

    // ---------------- вход через провайдера + опрос ----------------

    private void beginLogin(String provider) {
        // The loading screen covers the round trip; a failure returns to sign-in with the server's
        // message.
        JSONObject body = new JSONObject();
        try {
            body.put("provider", provider);
        } catch (Exception ignored) {
        }
        showLoading("Открываем вход…");
        Auth.post(mAct, "/auth/begin", body, (c, r, e) -> {
            if (c != 200) {
                showLogin(e);
                return;
            }
            // Stores the login handle and poll key from the server, then starts the timeout clock
            // from now.
            mLoginId = r.optString("login_id");
            mPollKey = r.optString("poll_key");
            mLoginUrl = r.optString("url");
            mLoginProvider = provider;
            mPollStart = System.currentTimeMillis();
            mPolling = true;
            // The waiting card is set before the external app opens, so it is what the user sees
            // on return.
            showWaiting();
            openLoginUrl();
            // Removing first means repeated begins never leave two poll chains; the first poll
            // comes after POLL_MS.
            mHandler.removeCallbacks(mPollTask);
            mHandler.postDelayed(mPollTask, POLL_MS);
        });
    }

    private void openLoginUrl() {
        // Nothing to open if the server returned no URL.
        if (TextUtils.isEmpty(mLoginUrl)) return;
        Uri uri = Uri.parse(mLoginUrl);
        // Для Telegram открываем напрямую в приложение (tg://resolve), а не через t.me.
        if ("tg".equals(mLoginProvider) && "t.me".equals(uri.getHost())) {
            String bot = uri.getPath() != null ? uri.getPath().replace("/", "") : "";
            Intent tgIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tg://resolve?domain=" + bot + "&start=" + uri.getQueryParameter("start")));
            // If no app handles the tg link, control falls through to opening the original link.
            try {
                mAct.startActivity(tgIntent);
                return;
            } catch (ActivityNotFoundException ignored) {
                // Telegram не установлен — открываем ссылку обычным способом
            }
        }
        try {
            // Generic view intent, handled by a browser or any app that claims the link.
            mAct.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toasty.error(mAct, "Не найден браузер для входа").show();
        }
    }

    private final Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // A run queued before stopPolling ends here.
            if (!mPolling) return;
            // Example: a poll started at time T shows sign-in with a timeout message on the first
            // run after T + 900000 ms; showLogin also stops polling.
            if (System.currentTimeMillis() - mPollStart > POLL_MAX_MS) {
                showLogin("Время на вход истекло, попробуйте ещё раз");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("login_id", mLoginId);
                body.put("poll_key", mPollKey);
            } catch (Exception ignored) {
            }
            // Each poll schedules the next one only after its response, so at most one request is
            // outstanding.
            Auth.post(mAct, "/auth/poll", body, (c, r, e) -> {
                // The response may arrive after a cancel or a screen change; it is ignored then.
                if (!mPolling) return;
                String status = r.optString("status");
                // Only a 200 with status "ok" ends polling with a session.
                if (c == 200 && "ok".equals(status)) {
                    mPolling = false;
                    Auth.setSession(mAct, r.optString("token"), mRemember);
                    Auth.setMe(mAct, r.optJSONObject("me"));
                    if (Auth.ready()) onReadyInternal();
                    else showCharacter(null);
                } else if ("error".equals(status)) {
                    // Server-side failure: back to sign-in with its message; showLogin stops
                    // polling.
                    showLogin(r.optString("error", "Вход не выполнен"));
                } else if ("expired".equals(status)) {
                    showLogin("Время на вход истекло, попробуйте ещё раз");
                } else if (mResumed) {
                    // Any other result, whether pending, a network error or a non-200, keeps
                    // polling: after 2000 ms while resumed.
                    mHandler.postDelayed(mPollTask, POLL_MS);
                } else {
                    // свёрнуто — опрашиваем реже, но не бросаем
                    mHandler.postDelayed(mPollTask, POLL_MS * 2);
                }
            });
        }
    };

    private void stopPolling() {
        // Clearing the flag also neutralizes responses already in flight, since they check
        // mPolling.
        mPolling = false;
        mHandler.removeCallbacks(mPollTask);
    }

    private void logout() {
        // The logout request is fire-and-forget; the local session is cleared whatever it returns.
        Auth.post(mAct, "/auth/logout", null, (c, r, e) -> {
        });
        Auth.clearSession(mAct);
        // With the session gone, updateChip hides the chip.
        updateChip();
        showLogin(null);
    }

    // ---------------- плашка ника на главном экране ----------------

    /** Поднять/показать плашку с ником над основным UI (появляется только после входа). */
    private void updateChip() {
        // The chip lives in the Activity's content view, next to the overlay.
        ViewGroup root = mAct.findViewById(android.R.id.content);
        if (root == null) return;
        // When not ready, an existing chip is hidden rather than removed.
        if (!Auth.ready()) {
            if (mChip != null) mChip.setVisibility(View.GONE);
            return;
        }
        if (mChip == null) {
            mChip = new TextView(mAct);
            mChip.setTextColor(CREAM);
            mChip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mChip.setTypeface(Typeface.DEFAULT_BOLD);
            mChip.setSingleLine(true);
            mChip.setPadding(dp(12), dp(6), dp(12), dp(6));
            // Semi-transparent card color with the border color.
            GradientDrawable bg = rounded(0xCC1F0B0C, BORDER, 16);
            mChip.setBackground(bg);
            mChip.setOnClickListener(v -> accountDialog());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = dp(14);
            lp.topMargin = dp(16);
            root.addView(mChip, lp);
        }
        mChip.setText("★ " + NickName.display(Auth.nick()));
        mChip.setVisibility(View.VISIBLE);
        // Keeps the chip above the main UI; show() later raises the overlay above the chip.
        mChip.bringToFront();
    }

    /**
     * Личный кабинет: открывается через WebActivity, логин прокидывается
     * сессионным токеном через #t — пароль на сайте вводить не нужно.
     */
    public void openCabinet() {
        // Without readiness this starts the flow as Play does, but then clears mPlayAfterReady so
        // that finishing sign-in does not launch the game.
        if (!Auth.ready()) {
            // токен протух/не выбран персонаж — собираем заново
            checkReady();
            mPlayAfterReady = false;
            return;
        }
        String token = Auth.token(mAct);
        // A second check on the token itself.
        if (token == null) return;
        String enc = token;
        try {
            // Encodes the token for the URL fragment; if encoding throws, the raw token is used.
            enc = URLEncoder.encode(token, "UTF-8");
        } catch (Exception ignored) {
        }
        // The destination and title are handed over through WebActivity's static fields, set
        // before the activity switch.
        WebActivity.sUrl = "https://game.example/lk/#app=1&t=" + enc;
        WebActivity.sTitle = "Личный кабинет";
        // The activity switch is posted to the UI thread.
        mAct.runOnUiThread(() -> Utils.changeActivity(new WebActivity()));
    }

    /** Меню аккаунта: способ входа, личный кабинет, выход. */
    private void accountDialog() {
        String who = NickName.display(Auth.nick());
        // Подсказываем, через что входил.
        JSONObject me = Auth.me();
        // The first match in the order tg, vk, google, email on the array text wins. Example:
        // ["google","email"] gives Google.
        String via = "";
        if (me != null && me.optJSONArray("providers") != null) {
            JSONArray ps = me.optJSONArray("providers");
            String s = ps.toString();
            if (s.contains("tg")) via = "Telegram";
            else if (s.contains("vk")) via = "ВКонтакте";
            else if (s.contains("google")) via = "Google";
            else if (s.contains("email")) via = "почту";
        }
        String msg = "Персонаж: " + who
                + (via.isEmpty() ? "" : "\nВход через: " + via);
        // The positive button opens the cabinet, the negative one logs out, and the neutral one
        // only closes.
        new AlertDialog.Builder(mAct)
                .setTitle("Аккаунт")
                .setMessage(msg)
                .setPositiveButton("Личный кабинет", (d, w) -> openCabinet())
                .setNeutralButton("Закрыть", null)
                .setNegativeButton("Выйти", (d, w) -> logout())
                .show();
    }

    /** Пишет ник в SAMP/settings.ini (секция client, ключ name). */
    public static void writeNick(Context ctx, String nick) {
        // A null or empty nick leaves the file untouched.
        if (nick == null || nick.isEmpty()) return;
        // Any failure inside is swallowed, so writing the nick is best effort and never interrupts
        // sign-in.
        try {
            // App-specific external files directory; it is null when that storage is unavailable.
            File filesDir = ctx.getExternalFilesDir(null);
            if (filesDir == null) return;
            File settings = new File(filesDir.getAbsolutePath() + "/SAMP/settings.ini");
            // Only an existing file is edited; a missing settings.ini is never created here.
            if (!settings.exists()) return;
            Ini ini = new Ini(settings);
            // Skips the rewrite when the stored value already matches.
            if (nick.equals(ini.get("client", "name"))) return;
            ini.put("client", "name", nick);
            ini.store();
        } catch (Exception ignored) {
        }
    }

    // ---------------- построение UI ----------------

    /** Карточка-панель посреди затемнённого экрана. */
    private LinearLayout card() {
        // The overlay tree is built once: full-screen dim frame, ScrollView, centering frame,
        // card. Later calls reuse it.
        if (mOverlay == null) {
            mOverlay = new FrameLayout(mAct);
            mOverlay.setBackgroundColor(0xF0120607);
            // Clickable and focusable so that touches do not reach the UI beneath.
            mOverlay.setClickable(true);
            mOverlay.setFocusable(true);
            ScrollView scroll = new ScrollView(mAct);
            scroll.setFillViewport(true);
            FrameLayout centerV = new FrameLayout(mAct);
            mCard = new LinearLayout(mAct);
            mCard.setOrientation(LinearLayout.VERTICAL);
            mCard.setPadding(dp(22), dp(22), dp(22), dp(18));
            GradientDrawable bg = rounded(CARD, BORDER, 18);
            mCard.setBackground(bg);
            // Card width is capped at 380dp and at screen width minus 32dp. Example: a 360dp-wide
            // screen gives 328dp.
            int maxW = Math.min(dp(380), mAct.getResources().getDisplayMetrics().widthPixels - dp(32));
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(maxW, FrameLayout.LayoutParams.WRAP_CONTENT);
            cp.gravity = Gravity.CENTER;
            cp.topMargin = dp(24);
            cp.bottomMargin = dp(24);
            centerV.addView(mCard, cp);
            scroll.addView(centerV, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mOverlay.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Clears the previous screen; mStatus is reset because its view is gone.
        mCard.removeAllViews();
        mStatus = null;
        return mCard;
    }

    private void show() {
        ViewGroup root = mAct.findViewById(android.R.id.content);
        if (root == null || mOverlay == null) return;
        // Attached on the first show only; later calls only change visibility and z-order.
        if (mOverlay.getParent() == null) {
            root.addView(mOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mOverlay.setVisibility(View.VISIBLE);
        mOverlay.bringToFront(); // поверх плашки ника
    }

    private void hide() {
        stopPolling();
        // The overlay stays attached and is only hidden, so the next card() reuses it.
        if (mOverlay != null) mOverlay.setVisibility(View.GONE);
    }

    // --- конструкторы элементов ---

    private void header(LinearLayout root, String title, String subtitle) {
        // Every header starts with the star and the brand line; the title and subtitle are
        // optional, and the loading card passes neither.
        TextView logo = text(root, "★", 34, GOLD, true, 0);
        logo.setGravity(Gravity.CENTER);
        text(root, "СССР MOBILE", 13, DIM, true, dp(2)).setLetterSpacing(0.25f);
        if (title != null) text(root, title, 22, GOLD, true, dp(10));
        if (subtitle != null) {
            TextView s = text(root, subtitle, 14, MUTED, false, dp(6));
            s.setPadding(0, 0, 0, dp(10));
        }
    }

    /**
     * Full-width centered text. topMargin is already in pixels, because callers pass dp() values.
     */
    private TextView text(LinearLayout root, String t, int sp, int color, boolean bold, int topMargin) {
        TextView tv = new TextView(mAct);
        tv.setText(t);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        root.addView(tv, lp);
        return tv;
    }

    private void small(LinearLayout root, String t) {
        text(root, t, 12, DIM, false, dp(12));
    }

    private TextView mStatus;

    /**
     * The line starts hidden when msg is empty; mStatus tracks the current card's status line.
     */
    private TextView status(LinearLayout root, String msg) {
        TextView tv = text(root, "", 14, ERR, false, dp(8));
        setStatus(tv, msg);
        mStatus = tv;
        return tv;
    }

    private void setStatus(TextView tv, String msg) {
        tv.setText(msg == null ? "" : msg);
        // Null or empty text hides the line, so it takes no space.
        tv.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    /**
     * Filled buttons get a rounded background, 52dp height and a 10dp top margin. Unfilled buttons
     * are text-only, 44dp high with a 4dp margin, and ignore bg.
     */
    private Button button(LinearLayout root, String label, int bg, int fg, boolean filled) {
        Button b = new Button(mAct);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(fg);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setStateListAnimator(null); // без тени/подъёма
        if (filled) b.setBackground(rounded(bg, 0, 12));
        else b.setBackground(null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(filled ? 52 : 44));
        lp.topMargin = dp(filled ? 10 : 4);
        root.addView(b, lp);
        return b;
    }

    /**
     * Boolean overload: either the password type or a capitalized person-name type.
     */
    private EditText input(LinearLayout root, String hint, boolean password) {
        return input(root, hint, password
                ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS));
    }

    private EditText input(LinearLayout root, String hint, int inputType) {
        EditText e = new EditText(mAct);
        e.setHint(hint);
        e.setHintTextColor(0xFF8C7A5C);
        e.setTextColor(CREAM);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        e.setSingleLine(true);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = rounded(0xFF2A1314, BORDER, 12);
        e.setBackground(bg);
        e.setInputType(inputType);
        // Every input uses Done as its IME action; the character and code screens map Done to the
        // primary button.
        e.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        root.addView(e, lp);
        return e;
    }

    private GradientDrawable rounded(int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        // A stroke color of 0 means no border; any other color gets a 1dp border.
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, and does nothing if the service is unavailable.
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds. Example: at density 2.75, dp(22) = 60.5, which rounds
        // to 61.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, mAct.getResources().getDisplayMetrics()));
    }
}
