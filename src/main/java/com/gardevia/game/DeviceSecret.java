/*
 * Generates a random 32-byte secret once per install, stores it in the no-backup files directory,
 * and exposes its SHA-256 digest as a lowercase hex string. authHash loads or creates the file
 * through loadOrCreate and caches the hash in memory, so later calls skip the disk. ensure calls
 * authHash at application start and swallows every error, so the file is created early without
 * risking a crash. Any failure makes authHash return an empty string.
 */
package com.gardevia.game;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Недеривационный per-install секрет. */
public final class DeviceSecret {
    private static final String FILE_NAME = "device_secret.bin";
    private static final int SECRET_LEN = 32;
    /**
     * Volatile and written only inside the synchronized authHash, so a successful hash is computed
     * once per process.
     */
    private static volatile String cachedHash;

    private DeviceSecret() {}

    public static void ensure(Context context) {
        try { authHash(context); } catch (Throwable ignored) {}
    }

    /** Стабильный хеш секрета. Если файл нельзя прочитать/создать — "" (нет фолбэка). */
    public static synchronized String authHash(Context context) {
        // Only a successful hash is cached; a failure returns "" without caching, so the next call
        // tries the disk again.
        if (cachedHash != null) return cachedHash;
        try {
            byte[] secret = loadOrCreate(context.getApplicationContext());
            // loadOrCreate returns null when the temp file cannot be renamed into place.
            if (secret == null) return "";
            byte[] h = MessageDigest.getInstance("SHA-256").digest(secret);
            StringBuilder sb = new StringBuilder(64);
            // Masking with 0xff avoids negative values, giving two hex digits per byte, so 32
            // bytes become 64 characters.
            for (byte b : h) sb.append(String.format("%02x", b & 0xff));
            cachedHash = sb.toString();
            return cachedHash;
        } catch (Throwable t) {
            return "";
        }
    }

    private static byte[] loadOrCreate(Context context) throws Exception {
        File dir = context.getNoBackupFilesDir();
        File f = new File(dir, FILE_NAME);
        // An existing file is reused only if it is exactly 32 bytes; any other size falls through
        // to generating a new secret that replaces it.
        if (f.isFile() && f.length() == SECRET_LEN) {
            byte[] buf = new byte[SECRET_LEN];
            try (FileInputStream in = new FileInputStream(f)) {
                int off = 0;
                // read may return fewer bytes than asked, so the loop keeps reading until all 32
                // arrive or the stream ends.
                while (off < SECRET_LEN) {
                    int r = in.read(buf, off, SECRET_LEN - off);
                    if (r < 0) break;
                    off += r;
                }
                // A short read also falls through to regeneration.
                if (off == SECRET_LEN) return buf;
            }
        }
        byte[] fresh = new byte[SECRET_LEN];
        new SecureRandom().nextBytes(fresh);
        // Writing to a temp file, syncing it to disk and then renaming keeps a partly written
        // secret from ever sitting under the real name.
        File tmp = new File(dir, FILE_NAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(fresh);
            out.getFD().sync();
        }
        // On rename failure the temp file is removed and no secret is returned.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            return null;
        }
        return fresh;
    }
}
