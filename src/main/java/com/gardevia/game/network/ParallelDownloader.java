/*
 * Downloads one URL into a file on a background thread and posts progress, completion or an error
 * message to a Listener on the main looper. run() first sends a one-byte Range probe to learn the
 * size and whether ranges work. It then either streams the whole body through single(), or
 * presizes the file and runs part() over contiguous byte ranges in a fixed pool, polling their
 * futures for progress. Both paths share an AtomicLong byte counter and the mCancelled flag, and
 * retry dropped connections with a growing pause.
 */
package com.gardevia.game.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Многопоточная загрузка файла диапазонными запросами.
 *
 * <p>Файл делится максимум на {@link #PARTS} кусков, каждый качается
 * своим потоком и при обрыве переподключается, продолжая со своего
 * смещения. Если сервер не поддерживает Range или файл мал —
 * загрузка идёт одним потоком.
 */
public class ParallelDownloader {

    private static final String TAG = "ParallelDownloader";

    private static final int PARTS = 8;
    /**
     * Each parallel range gets at least this many bytes (512 KiB); files smaller than twice this
     * go through the single stream.
     */
    private static final long MIN_PARALLEL = 512 * 1024;   // минимальный размер куска
    /**
     * Failures tolerated per range or per single download before giving up; with linear back-off
     * the pauses add up to 1+2+...+6 = 21 seconds.
     */
    private static final int RETRIES = 6;

    public interface Listener {
        void onProgress(long done, long total);
        void onComplete();
        void onError(String message);
    }

    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * Checked between reads and before each range attempt; it is set only by cancel and never
     * cleared, so an instance cannot be reused after cancel.
     */
    private volatile boolean mCancelled = false;

    public void cancel() {
        mCancelled = true;
    }

    /** Запускает загрузку в фоне; колбэки — на UI-потоке. */
    public void start(final String urlString, final File dest, final Listener listener) {
        // Each call starts its own thread; the listener may get several onProgress calls and then
        // either onComplete or onError.
        new Thread(() -> run(urlString, dest, listener), "ussr-download").start();
    }

    private HttpURLConnection open(String urlString, long start, long end) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // Прогресс и размер считаются по реальным байтам, без сжатия.
        c.setRequestProperty("Accept-Encoding", "identity");
        // A negative start sends no Range header; a negative end leaves the range open, as in
        // bytes=1000-.
        if (start >= 0) {
            c.setRequestProperty("Range",
                "bytes=" + start + "-" + (end >= 0 ? String.valueOf(end) : ""));
        }
        return c;
    }

    private void run(String urlString, File dest, Listener listener) {
        try {
            long total;
            boolean ranged;
            // Разведка: размер и Range-поддержка одним запросом.
            HttpURLConnection c = open(urlString, 0, 0);
            int code = c.getResponseCode();
            if (code == 206) {
                String cr = c.getHeaderField("Content-Range"); // bytes 0-0/TOTAL
                total = -1;
                if (cr != null && cr.contains("/")) {
                    try {
                        // Takes the text after the last slash, e.g. bytes 0-0/3145728 gives
                        // 3145728; a '*' or garbled total leaves -1, which turns ranged off.
                        total = Long.parseLong(cr.substring(cr.lastIndexOf('/') + 1).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                ranged = total > 0;
            } else if (code == 200) {
                String cl = c.getHeaderField("Content-Length");
                total = -1;
                try {
                    if (cl != null) total = Long.parseLong(cl.trim());
                } catch (NumberFormatException ignored) {
                }
                // A 200 means Range was ignored; Content-Length may still give the size for the
                // final length check, otherwise total stays -1.
                ranged = false;
            } else {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            c.disconnect();

            if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
            if (dest.exists()) dest.delete();

            AtomicLong done = new AtomicLong();
            final long size = total;

            if (!ranged || total < 2 * MIN_PARALLEL) {
                single(urlString, dest, done, total, listener);
            } else {
                // Заранее задаём файлу итоговый размер: каждый кусок
                // пишет свой диапазон со своего смещения.
                try (RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
                    raf.setLength(total);
                }
                // Example: total 3,000,000 gives 3,000,000/524,288 = 5 parts of (3,000,000+4)/5 =
                // 600,000 bytes, from 0-599999 to 2400000-2999999; large files are capped at 8
                // parts.
                int parts = (int) Math.min(PARTS, Math.max(1, total / MIN_PARALLEL));
                final long part = (total + parts - 1) / parts;
                ExecutorService pool = Executors.newFixedThreadPool(parts);
                List<Future<?>> futures = new ArrayList<>();
                for (int i = 0; i < parts; i++) {
                    final long s = i * part;
                    final long e = Math.min(total, s + part) - 1;
                    // Rounding the part size up can give trailing indexes that start at or past
                    // total; those are skipped instead of getting an empty range.
                    if (s > e) continue;
                    futures.add(pool.submit(() -> { part(urlString, dest, s, e, done); return null; }));
                }
                pool.shutdown();
                // Polls every 300 ms and posts the shared byte count each round; the loop ends
                // only after a post taken once every future is done.
                while (true) {
                    boolean allDone = true;
                    for (Future<?> f : futures) {
                        if (!f.isDone()) { allDone = false; break; }
                    }
                    long d = done.get();
                    mUi.post(() -> listener.onProgress(d, size));
                    if (allDone) break;
                    Thread.sleep(300);
                }
                // The first failed range, a cancel included, stops the pool and becomes an
                // IOException carrying the cause's message.
                for (Future<?> f : futures) {
                    try {
                        f.get();
                    } catch (Exception e) {
                        pool.shutdownNow();
                        throw new IOException(e.getCause() != null
                            ? e.getCause().getMessage() : e.getMessage());
                    }
                }
            }

            // Catches a short or overlong file on either path; when the total is unknown (-1) the
            // check is skipped.
            if (total > 0 && dest.length() != total) {
                throw new IOException("размер " + dest.length()
                    + " вместо " + total);
            }
            mUi.post(() -> {
                listener.onProgress(size, size);
                listener.onComplete();
            });
        } catch (Exception e) {
            Log.w(TAG, "download failed " + urlString, e);
            final String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            mUi.post(() -> listener.onError(msg));
        }
    }

    private void part(String urlString, File dest, long start, long end,
                      AtomicLong done) throws IOException, InterruptedException {
        long at = start;
        int failures = 0;
        // Each pass requests only the missing span at..end, so a reconnect resumes at the byte
        // after the last one written.
        while (at <= end) {
            if (mCancelled) throw new IOException("отменено");
            HttpURLConnection c = null;
            long from = at;
            try {
                c = open(urlString, at, end);
                int code = c.getResponseCode();
                if (code != 206) throw new IOException("HTTP " + code + " на кусок");
                try (InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
                     RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
                    raf.seek(at);
                    byte[] buf = new byte[65536];
                    int n;
                    while (at <= end && (n = in.read(buf)) > 0) {
                        if (mCancelled) throw new IOException("отменено");
                        // Clamps the write so a server sending past end cannot spill into the next
                        // range; e.g. at 599990, end 599999 and n 65536 writes 10 bytes.
                        int take = (int) Math.min(n, end - at + 1);
                        raf.write(buf, 0, take);
                        at += take;
                        done.addAndGet(take);
                    }
                }
            } catch (IOException e) {
                if (at > from) failures = 0;   // попытка продвинулась — счёт неудач заново
                failures++;
                if (mCancelled || failures > RETRIES) throw e;
                // The pause grows with consecutive failures, 1 s, 2 s, up to 6 s, and the seventh
                // failure is rethrown.
                Thread.sleep(1000L * failures);
            } finally {
                if (c != null) c.disconnect();
            }
        }
    }

    private void single(String urlString, File dest, AtomicLong done, long total,
                        Listener listener) throws IOException, InterruptedException {
        int failures = 0;
        while (true) {
            HttpURLConnection c = null;
            try {
                c = open(urlString, -1, -1);
                int code = c.getResponseCode();
                if (code != 200) throw new IOException("HTTP " + code);
                // Each attempt restarts from byte 0, so the counter is reset here and the file
                // truncated below; reported progress can drop back after a retry.
                done.set(0);
                long lastPost = 0;
                try (InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
                     RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
                    raf.setLength(0);
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (mCancelled) throw new IOException("отменено");
                        raf.write(buf, 0, n);
                        long d = done.addAndGet(n);
                        long now = System.currentTimeMillis();
                        // Posts at most about every 300 ms so the main thread is not flooded;
                        // bytes read in between are still counted.
                        if (now - lastPost > 300) {
                            lastPost = now;
                            mUi.post(() -> listener.onProgress(d, total));
                        }
                    }
                }
                return;
            } catch (IOException e) {
                // Unlike part(), the count is never reset after progress, since a retry here
                // always starts over.
                failures++;
                // A cancel ends the download at once instead of being retried like a lost connection.
                if (mCancelled || failures > RETRIES) throw e;
                Thread.sleep(1000L * failures);
            } finally {
                if (c != null) c.disconnect();
            }
        }
    }
}
