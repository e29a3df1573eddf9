/*
 * Checks ParallelDownloader's choice between ranged parts and one stream, its size check and
 * cancel, parallel ConnectionServer.getJSON calls, and LoadActivity jobs: host check, retry from
 * the origin host, disk space, settings merge and a broken archive. Result gathers listener
 * callbacks in volatile fields that the test thread polls until over() is true. Downloads go to
 * StandInServer or to a local HttpServer built inside the test; count and requested read the
 * request log as strings like "GET host/path".
 */
package com.gardevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gardevia.game.activity.LoadActivity;
import com.gardevia.game.activity.MainActivity;
import com.gardevia.game.network.ConnectionServer;
import com.gardevia.game.network.ParallelDownloader;
import com.gardevia.game.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;
import org.junit.Test;

import standin.StandInServer;

/** Rules of ConnectionServer, ParallelDownloader, LoadActivity, Events.onDownloadComplete and Un7z. */
public class DownloadRulesTest extends LauncherTestBase {
    /**
     * Host and path without scheme, in the same form the request log uses, so one constant serves
     * both for the URL and for count.
     */
    private static final String BIG = "edge-cdn.example/cdn/game/game.7z.001", SMALL = "edge-cdn.example/cdn/launcher/launcher.apk";

    static class Result implements ParallelDownloader.Listener {
        /**
         * Both stay -1 until the first onProgress call.
         */
        volatile long done = -1, total = -1;
        volatile boolean complete;
        volatile String error;

        /**
         * The downloader's callbacks may arrive on other threads; volatile fields let the polling
         * test thread see each write.
         */
        public void onProgress(long d, long t) {
            done = d;
            total = t;
        }

        public void onComplete() {
            complete = true;
        }

        public void onError(String m) {
            error = m;
        }

        /**
         * True after either final callback, success or error, so waits end in both cases.
         */
        boolean over() {
            return complete || error != null;
        }
    }

    private static Result download(ParallelDownloader d, String url, File dest) {
        Result r = new Result();
        d.start(url, dest, r);
        return r;
    }

    private static long count(String req) {
        // The log is locked while it is streamed, since requests may still be appended to it.
        synchronized (StandInServer.requests) {
            return StandInServer.requests.stream().filter(req::equals).count();
        }
    }

    private LoadActivity load(Config.eLoadType type) {
        // LoadActivity's job is chosen from the static Config.loadType, so it must be set before
        // the activity opens.
        Config.loadType = type;
        return open(LoadActivity.class, new Intent());
    }

    @Test
    public void largeFileInRangedPartsSmallInOneStreamOldBytesDropped() throws Exception {
        File big = new File(app.getExternalCacheDir(), "big"), small = new File(app.getExternalCacheDir(), "small");
        // The target already holds 2 000 000 zero bytes, more than the 1 250 000 served, so
        // content equality passes only if the old tail is dropped, not just overwritten.
        FileUtils.writeByteArrayToFile(big, new byte[2_000_000]);
        Result b = download(new ParallelDownloader(), "https://" + BIG, big);
        Result s = download(new ParallelDownloader(), "https://" + SMALL, small);
        assertTrue(until(() -> b.over() && s.over(), 20000));
        assertTrue(b.error, b.complete);
        assertTrue(s.error, s.complete);
        assertTrue(FileUtils.contentEquals(big, served("cdn/game/game.7z.001")));
        assertTrue(FileUtils.contentEquals(small, served("cdn/launcher/launcher.apk")));
        // The total equals the served size, and done reaching it shows progress ended at 100 %.
        assertEquals(1_250_000, b.total);
        assertEquals(b.total, b.done);
        assertEquals(3, count("GET " + BIG));   // probe + two 625 000-byte parts
        assertEquals(2, count("GET " + SMALL)); // probe + one stream
    }

    @Test
    public void sizeOtherThanAnnouncedIsAnError() throws Exception {
        AtomicInteger n = new AtomicInteger();
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/", ex -> {
            // The first request, the probe, announces 5000 bytes and every later one sends 3000,
            // so the body disagrees with the announced size.
            byte[] body = new byte[n.getAndIncrement() == 0 ? 5000 : 3000];
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        srv.start();
        try {
            String url = "http://" + srv.getAddress().getAddress().getHostAddress() + ":" + srv.getAddress().getPort() + "/f";
            Result r = download(new ParallelDownloader(), url, new File(app.getExternalCacheDir(), "f"));
            assertTrue(until(r::over, 10000));
            // The error names the received size first and the announced one second: 3000 instead
            // of 5000.
            assertEquals("размер 3000 вместо 5000", r.error);
            assertFalse(r.complete);
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void configFetchesAtOnceKeepTheirOwnConnections() throws Exception {
        // The /a handler waits until /b has arrived, and /b answers after 500 ms; getJSON for b
        // can return "[2]" only if the second call does not wait behind the first.
        CountDownLatch aIn = new CountDownLatch(1), bIn = new CountDownLatch(1);
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets both handlers run at once; the default executor handles one exchange
        // at a time and /a would never see /b arrive.
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", ex -> {
            boolean a = ex.getRequestURI().getPath().equals("/a");
            try {
                if (a) {
                    aIn.countDown();
                    bIn.await();
                } else {
                    bIn.countDown();
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = (a ? "[1]" : "[2]").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        srv.start();
        try {
            String url = "http://" + srv.getAddress().getAddress().getHostAddress() + ":" + srv.getAddress().getPort() + "/";
            String[] got = new String[1];
            Thread first = new Thread(() -> got[0] = ConnectionServer.getJSON(url + "a"));
            first.start();
            aIn.await();
            assertEquals("[2]", ConnectionServer.getJSON(url + "b"));
            first.join();
            // The first call still gets its own body once /b lets it go, so neither call received
            // the other's answer.
            assertEquals("[1]", got[0]);
        } finally {
            srv.stop(0);
        }
    }

    @Test
    public void cancelEndsRangedAndSingleDownloadsPromptly() throws Exception {
        ParallelDownloader d1 = new ParallelDownloader(), d2 = new ParallelDownloader();
        Result b = download(d1, "https://" + BIG, new File(app.getExternalCacheDir(), "big"));
        Result s = download(d2, "https://edge-cdn.example/cdn/samp/samp.7z", new File(app.getExternalCacheDir(), "small"));
        // Both downloads are cancelled right after start, one ranged and one single stream, and
        // each must end with the cancelled error within 5 s.
        d1.cancel();
        d2.cancel();
        assertTrue(until(b::over, 5000));
        assertEquals("отменено", b.error);
        assertTrue("single stream not ended 5 s after cancel", until(s::over, 5000));
        assertEquals("отменено", s.error);
    }

    @Test
    public void launcherFromAnotherHostIsIgnored() throws Exception {
        // A launcher URL on a host other than the CDN's is not downloaded and starts no activity.
        Config.launcherURL = "https://files.other.example/cdn/launcher/launcher.apk";
        load(Config.eLoadType.CLIENT);
        nothingStarted();
        assertFalse(StandInServer.requests.toString().contains("launcher.apk"));
    }

    @Test
    public void edgeFailureRetriedFromOriginThenTryAgainRestartsTheFile() throws Exception {
        String origin = "origin-cdn.example/cdn/launcher/launcher.apk";
        // Both the edge URL and the origin URL fail, so the try-again button is the only way
        // forward.
        StandInServer.failing.add(SMALL);
        StandInServer.failing.add(origin);
        Config.launcherURL = "https://" + origin;
        LoadActivity l = load(Config.eLoadType.CLIENT);
        View again = l.findViewById(R.id.tryagain_dlw_btn);
        assertTrue(until(() -> again.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Соединение потеряно!", ((TextView) l.findViewById(R.id.brp_launcher_load_progress_titile)).getText().toString());
        // One edge request, then one origin request, then the error screen.
        assertEquals(1, count("GET " + SMALL));
        assertEquals(1, count("GET " + origin));
        StandInServer.failing.clear();
        again.performClick();
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        // Try again goes straight to the origin: the edge count stays 1 and the origin gets two
        // more, a probe and one stream as for SMALL above, 3 in all.
        assertEquals(1, count("GET " + SMALL));
        assertEquals(3, count("GET " + origin));
    }

    @Test
    public void tooLittleSpaceStopsTheGameInstall() throws Exception {
        write("texdb/main.txt", "x");
        // The test sets Config.spaceAvailable to Integer.MAX_VALUE and expects the low-memory
        // toast for a three-part game install.
        Config.spaceAvailable = Integer.MAX_VALUE;
        Config.gameCacheURL = "https://edge-cdn.example/cdn/game/";
        Config.gameCacheURLFilesCount = 3;
        load(Config.eLoadType.GAME);
        assertTrue(toast(), toast().startsWith("Не достаточно памяти на устройстве!"));
        idle(300);
        // Refusing the install leaves the old texdb file in place and fetches no game archive.
        assertTrue(file("texdb/main.txt").exists());
        assertFalse(StandInServer.requests.toString().contains("game.7z"));
    }

    @Test
    public void settingsMergeKeepsServerValuesTheOldFileLacks() throws Exception {
        write("SAMP/settings.ini", "[client]\nname=Ivan_Petrov\n");
        LoadActivity l = load(Config.eLoadType.NONE);
        File dir = l.getExternalCacheDir();
        FileUtils.copyFile(served("cdn/samp/settings.ini"), new File(dir, "settings.ini"));
        // The served settings.ini is copied into the cache directory and Events.onDownloadComplete
        // is called directly, so the merge runs without a download.
        Events.onDownloadComplete(dir.getPath(), "settings.ini");
        next(MainActivity.class);
        assertTrue(l.isFinishing());
        Ini s = ini("SAMP/settings.ini");
        // The local name wins, graphics=1 comes from the served file, and no msaa key is added.
        assertEquals("Ivan_Petrov", s.get("client", "name"));
        assertEquals("1", s.get("debug", "graphics"));
        assertNull(s.get("debug", "msaa"));
    }

    @Test
    public void brokenArchiveIsReportedAndKept() throws Exception {
        File dir = load(Config.eLoadType.NONE).getExternalCacheDir(), bad = new File(dir, "samp.7z");
        FileUtils.writeStringToFile(bad, "not an archive", "UTF-8");
        // Un7z is fed a text file named samp.7z to hit its unpack failure.
        new Utils.Un7z().execute(dir.getPath(), "samp.7z", files.getPath());
        assertTrue(until(() -> toast().equals("Не удалось распаковать samp.7z"), 10000));
        assertTrue(bad.exists());
        // A failed unpack keeps the archive and leaves sampVersion at 0, so the client is not
        // marked installed.
        assertEquals(0, app.getSharedPreferences("PREFERENCE", 0).getInt("sampVersion", 0));
        nothingStarted();
    }
}
