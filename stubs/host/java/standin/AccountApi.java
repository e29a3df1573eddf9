// Stand-in for the account server at https://game.example/api: accounts, e-mail codes, provider
// logins, sessions (bearer tokens) and old characters, all in memory. Mail goes to System.out and
// to the mailbox map; a provider login is confirmed by opening its url (/api/auth/confirm).
package standin;

import static standin.StandInServer.obj;

import com.gardevia.game.utils.NickName;
import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountApi {

    /** Mailbox: e-mail address -> the last code sent to it. */
    public static final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Old characters that can be linked: nick -> password. */
    public static final Map<String, String> oldCharacters = new ConcurrentHashMap<>(Map.of(
            "Sergey_Volkov", "volkov1985", "Олег_Смирнов", "parol12345", "Anna_Orlova", "orlova2020"));
    /** Login methods set up here; vk is not. */
    private static final List<String> PROVIDERS = List.of("tg", "google", "email");
    /** The one user each provider answers with, and the name it suggests. */
    private static final Map<String, String> SUGGEST = Map.of("tg", "Иван Петров", "google", "Anna Smirnova");
    private static final long LOGIN_TTL_MS = 10 * 60 * 1000;

    private static final class Account {
        String email, password, nick = "", suggest = "";
        boolean verified;
        final Set<String> providers = new LinkedHashSet<>();
        final Map<String, String> codes = new HashMap<>(); // purpose -> code
    }

    private static final class Login {
        final String id = hex(8), pollKey = hex(16), provider;
        final long created = System.currentTimeMillis();
        Account account; // set when confirmed

        Login(String provider) {
            this.provider = provider;
        }
    }

    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, Account> accounts = new HashMap<>(); // "email:a@b" or "tg:user"
    private static final Map<String, Account> sessions = new HashMap<>();
    private static final Map<String, Login> logins = new HashMap<>();

    private AccountApi() {}

    static synchronized void handle(HttpExchange ex, String path) throws Exception {
        JSONObject in;
        try (InputStream is = ex.getRequestBody()) {
            String s = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            in = s.isBlank() ? new JSONObject() : new JSONObject(s);
        }
        String email = in.optString("email").trim().toLowerCase();
        Account byEmail = accounts.get("email:" + email);
        switch (path) {
            case "/auth/providers":
                reply(ex, 200, obj("providers", new JSONArray(PROVIDERS)));
                return;
            case "/auth/begin": {
                String provider = in.optString("provider");
                if (!PROVIDERS.contains(provider) || provider.equals("email")) {
                    error(ex, 400, "Этот способ входа недоступен");
                    return;
                }
                Login l = new Login(provider);
                logins.put(l.id, l);
                reply(ex, 200, obj("login_id", l.id, "poll_key", l.pollKey,
                        "url", "https://game.example/api/auth/confirm?login_id=" + l.id));
                return;
            }
            case "/auth/confirm": {
                String q = String.valueOf(ex.getRequestURI().getQuery());
                Login l = logins.get(q.startsWith("login_id=") ? q.substring(9) : "");
                if (l == null || expired(l)) {
                    StandInServer.page(ex, 404, "Вход не найден или устарел");
                    return;
                }
                l.account = accounts.computeIfAbsent(l.provider + ":user", k -> {
                    Account a = new Account();
                    a.providers.add(l.provider);
                    a.suggest = SUGGEST.get(l.provider);
                    return a;
                });
                StandInServer.page(ex, 200, "Вход подтверждён — вернитесь в игру");
                return;
            }
            case "/auth/poll": {
                Login l = logins.get(in.optString("login_id"));
                if (l == null || !l.pollKey.equals(in.optString("poll_key"))) {
                    reply(ex, 200, obj("status", "error", "error", "Вход не найден, начните заново"));
                } else if (expired(l)) {
                    logins.remove(l.id);
                    reply(ex, 200, obj("status", "expired"));
                } else if (l.account == null) {
                    reply(ex, 200, obj("status", "pending"));
                } else {
                    logins.remove(l.id);
                    reply(ex, 200, session(l.account).put("status", "ok"));
                }
                return;
            }
            case "/email/login":
                if (byEmail == null || !byEmail.password.equals(in.optString("password"))) {
                    error(ex, 400, "Неверная почта или пароль");
                } else if (!byEmail.verified) {
                    mail(byEmail, "verify");
                    reply(ex, 200, obj("status", "need_verify", "email", email));
                } else {
                    reply(ex, 200, session(byEmail));
                }
                return;
            case "/email/register": {
                String password = in.optString("password");
                if (!email.contains("@")) {
                    error(ex, 400, "Проверьте адрес почты");
                } else if (password.length() < 8) {
                    error(ex, 400, "Пароль — не короче 8 символов");
                } else if (byEmail != null && byEmail.verified) {
                    error(ex, 409, "Эта почта уже зарегистрирована");
                } else {
                    Account a = byEmail != null ? byEmail : new Account();
                    a.email = email;
                    a.password = password;
                    a.providers.add("email");
                    accounts.put("email:" + email, a);
                    mail(a, "verify");
                    reply(ex, 200, obj("email", email));
                }
                return;
            }
            case "/email/verify":
                if (byEmail == null || !in.optString("code").equals(byEmail.codes.get("verify"))) {
                    error(ex, 400, "Неверный код");
                } else {
                    byEmail.codes.remove("verify");
                    byEmail.verified = true;
                    reply(ex, 200, session(byEmail));
                }
                return;
            case "/email/resend": {
                String purpose = in.optString("purpose", "verify");
                if (byEmail == null || !byEmail.codes.containsKey(purpose)) {
                    error(ex, 400, "Код не запрашивался — начните заново");
                } else {
                    mail(byEmail, purpose);
                    reply(ex, 200, obj("ok", true));
                }
                return;
            }
            case "/email/reset-request":
                // Same answer whether or not the address is registered.
                if (byEmail != null) mail(byEmail, "reset");
                reply(ex, 200, obj("email", email));
                return;
            case "/email/reset":
                if (in.optString("password").length() < 8) {
                    error(ex, 400, "Пароль — не короче 8 символов");
                } else if (byEmail == null || !in.optString("code").equals(byEmail.codes.get("reset"))) {
                    error(ex, 400, "Неверный код");
                } else {
                    byEmail.codes.remove("reset");
                    byEmail.password = in.optString("password");
                    byEmail.verified = true;
                    reply(ex, 200, session(byEmail));
                }
                return;
            default:
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Account me = sessions.get(token);
        if (me == null) {
            error(ex, 401, "Сессия истекла — войдите снова");
            return;
        }
        String nick = in.optString("nick");
        switch (path) {
            case "/me":
                reply(ex, 200, me(me));
                return;
            case "/auth/logout":
                sessions.remove(token);
                reply(ex, 200, obj("ok", true));
                return;
            case "/character/create": {
                String bad = NickName.validate(nick);
                if (bad != null) {
                    error(ex, 400, bad);
                } else if (taken(nick, me) || oldCharacters.keySet().stream().anyMatch(nick::equalsIgnoreCase)) {
                    error(ex, 409, "Этот ник уже занят");
                } else {
                    me.nick = nick;
                    reply(ex, 200, me(me));
                }
                return;
            }
            case "/character/link":
                if (!in.optString("password").equals(oldCharacters.get(nick))) {
                    error(ex, 400, "Неверный ник или пароль");
                } else if (taken(nick, me)) {
                    error(ex, 409, "Этот персонаж уже привязан к другому аккаунту");
                } else {
                    me.nick = nick;
                    reply(ex, 200, me(me));
                }
                return;
            default:
                error(ex, 404, "Не найдено");
        }
    }

    private static boolean taken(String nick, Account me) {
        return accounts.values().stream().anyMatch(a -> a != me && a.nick.equalsIgnoreCase(nick));
    }

    private static boolean expired(Login l) {
        return System.currentTimeMillis() - l.created > LOGIN_TTL_MS;
    }

    private static void mail(Account a, String purpose) {
        String code = String.format("%06d", RND.nextInt(1_000_000));
        a.codes.put(purpose, code);
        mailbox.put(a.email, code);
        System.out.println("[stand-in mail] to " + a.email + " (" + purpose + "): code " + code);
    }

    private static JSONObject session(Account a) throws Exception {
        String token = hex(32);
        sessions.put(token, a);
        return obj("token", token, "me", me(a));
    }

    private static JSONObject me(Account a) throws Exception {
        return obj("nick", a.nick, "suggest", a.suggest, "providers", new JSONArray(a.providers));
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int code, JSONObject o) throws Exception {
        StandInServer.json(ex, code, o);
    }

    private static void error(HttpExchange ex, int code, String msg) throws Exception {
        reply(ex, code, obj("error", msg));
    }
}
