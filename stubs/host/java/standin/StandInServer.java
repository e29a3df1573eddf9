// Stand-in for the hosts the app talks to: game.example (config, news, account API, web pages),
// edge-cdn.example and origin-cdn.example (CDN) and logs.game.example (log upload), one HTTPS server
// on port 443 of the address game.example resolves to (stubs/host/hosts). Its certificate is
// resources standin/server.p12 (password "standin"), signed by the CA in res/raw/ussr_logs_ca.pem.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** One log file the app uploaded. */
    public record Upload(String device, String fileName, boolean manual, byte[] body) {}

    /** game_config.json, built from this map on every request: tests may change a value. */
    public static final Map<String, Object> gameConfig = new ConcurrentHashMap<>();
    /** Requests answered 500: an entry is a path ("/cdn/samp/samp.7z"), host + path or a whole host. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Every request seen, as "GET edge-cdn.example/cdn/game/game.7z.001". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** What logs.game.example/upload received. */
    public static final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    /** The folder served: cdn/ under both CDN hosts, config/ under game.example. */
    public static File dataDir;

    private static final char[] PASS = "standin".toCharArray();
    private static final String RUNNING = "standin.server";
    private static HttpsServer server;

    static {
        gameConfig.put("cache_url", "https://edge-cdn.example/cdn/game/");
        gameConfig.put("samp_url", "https://edge-cdn.example/cdn/samp/");
        gameConfig.put("settings_file_url", "https://edge-cdn.example/cdn/samp/settings.ini");
        gameConfig.put("launcher_url", "https://origin-cdn.example/cdn/launcher/launcher.apk");
        gameConfig.put("space_available", 10);
        gameConfig.put("version_launcher", 1);
        gameConfig.put("version_game", 1);
        gameConfig.put("version_samp", 1);
        gameConfig.put("files_count", 3);
        gameConfig.put("enable_update", true);
    }

    private StandInServer() {}

    /**
     * Builds the data and starts the server; later calls do nothing. Each Robolectric sandbox has its
     * own copy of this class: the copy that calls start() takes port 443 over from another one.
     */
    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server) return;
        if (running instanceof HttpsServer) ((HttpsServer) running).stop(0);
        try {
            if (dataDir == null) dataDir = StandInData.build();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = StandInServer.class.getResourceAsStream("server.p12")) {
                ks.load(in, PASS);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("game.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.getProperties().put(RUNNING, s);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    private static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + host + path);
        try {
            if (failing.contains(host) || failing.contains(path) || failing.contains(host + path)) {
                send(ex, 500, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("logs.game.example") && path.equals("/upload")) {
                upload(ex);
            } else if (host.endsWith("cdn.example") && path.startsWith("/cdn/")) {
                file(ex, new File(dataDir, path));
            } else if (host.equals("game.example") && path.equals("/config/game_config.json")) {
                json(ex, 200, new JSONObject(gameConfig));
            } else if (host.equals("game.example") && path.startsWith("/config/")) {
                file(ex, new File(dataDir, path));
            } else if (host.equals("game.example") && path.startsWith("/api/")) {
                AccountApi.handle(ex, path.substring(4));
            } else if (host.equals("game.example") && path.startsWith("/lk/")) {
                page(ex, 200, "Личный кабинет");
            } else if (host.equals("game.example") && path.equals("/donate")) {
                page(ex, 200, "Пополнение счёта");
            } else if (host.equals("game.example") && path.equals("/support")) {
                page(ex, 200, "Поддержка");
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex) throws IOException, JSONException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String device = ex.getRequestHeaders().getFirst("X-Device");
        if (device == null || device.isEmpty()) {
            json(ex, 400, obj("error", "X-Device required"));
            return;
        }
        uploads.add(new Upload(device, ex.getRequestHeaders().getFirst("X-File-Name"),
                "1".equals(ex.getRequestHeaders().getFirst("X-Manual")), body));
        json(ex, 200, obj("ok", true));
    }

    /** A file with Range support ("bytes=a-b", "bytes=a-"): 206 and Content-Range, else 200; 404 when missing. */
    private static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long total = f.length(), from = 0, to = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            // Only one range of the form start-end or start- is read; the suffix form bytes=-500
            // and a list of ranges such as bytes=0-1,5-9, both allowed by HTTP, make parseLong
            // throw, so the request ends in handle's catch-all with no status sent.
            from = Long.parseLong(r[0].trim());
            if (!r[1].isBlank()) to = Math.min(to, Long.parseLong(r[1].trim()));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
            code = 206;
        }
        String name = f.getName();
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
        long left = to - from + 1;
        ex.sendResponseHeaders(code, left == 0 ? -1 : left);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[65536];
            int n;
            while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                os.write(buf, 0, n);
                left -= n;
            }
        }
    }

    static void page(HttpExchange ex, int code, String title) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><title>" + title
                + "</title><h1>" + title + "</h1>").getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** {"k1": v1, "k2": v2, ...} */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }
}
