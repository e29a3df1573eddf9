// Stand-in for the CDN and config folders of the hosts: makes the files StandInServer serves in a temp
// folder at start (nothing binary is committed): the split game archive, the client archive and
// settings, the launcher, the cache files and the JSON lists with their news pictures.
package standin;

import static standin.StandInServer.obj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

final class StandInData {

    private static final String CONFIG = "https://game.example/config/";
    private static final String CACHE = "https://edge-cdn.example/cdn/cache/texdb/";
    private static final Random RND = new Random(1917);

    private StandInData() {}

    static File build() throws Exception {
        File dir = Files.createTempDirectory("standin-data").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir)));

        // Game: one 7z archive cut into three parts; the first is over 1 MiB, so it goes the ranged way.
        // The game ships the client's first settings.ini; a client update keeps it and merges the
        // server's fresh one into it.
        byte[] main = text(3000);
        File whole = new File(dir, "game.7z");
        sevenZ(whole, "texdb", null, "texdb/main.txt", main, "texdb/cars.txt", text(2000),
                "models", null, "models/gta3.img", bytes(1_400_000), "gta_sa.set", bytes(1024),
                "SAMP", null, "SAMP/settings.ini", utf8("[client]\nname=\n[debug]\ngraphics=1\n"));
        byte[] all = Files.readAllBytes(whole.toPath());
        FileUtils.deleteQuietly(whole);
        int p1 = 1_250_000, p2 = p1 + (all.length - p1) / 2;
        write(dir, "cdn/game/game.7z.001", Arrays.copyOfRange(all, 0, p1));
        write(dir, "cdn/game/game.7z.002", Arrays.copyOfRange(all, p1, p2));
        write(dir, "cdn/game/game.7z.003", Arrays.copyOfRange(all, p2, all.length));

        sevenZ(new File(dir, "cdn/samp/samp.7z"), "SAMP", null, "SAMP/samp.dat", bytes(4096));
        write(dir, "cdn/samp/settings.ini",
                utf8("[client]\nname=\nhost=game.example\nport=7777\n[debug]\ngraphics=1\n"));
        write(dir, "cdn/launcher/launcher.apk", bytes(64 * 1024));

        // Cache list: main.txt as in the archive, cars.txt changed, skins.txt new.
        JSONArray cache = new JSONArray();
        for (Object[] f : new Object[][]{{"main.txt", main}, {"cars.txt", text(2500)}, {"skins.txt", text(1500)}}) {
            byte[] b = (byte[]) f[1];
            write(dir, "cdn/cache/texdb/" + f[0], b);
            cache.put(obj("name", f[0], "path", "texdb", "url", CACHE + f[0], "size", b.length));
        }
        write(dir, "config/cache.json", utf8(cache.toString()));

        write(dir, "config/servers.json", utf8(new JSONArray()
                .put(obj("name", "Москва", "online", 412, "max_online", 1000,
                        "double_exp", true, "update", false, "shipping", false))
                .put(obj("name", "Ленинград", "online", 128, "max_online", 1000,
                        "double_exp", false, "update", true, "shipping", false))
                .put(obj("name", "Тестовый", "online", 3, "max_online", 50,
                        "double_exp", false, "update", false, "shipping", true)).toString()));

        int[] colors = {0xC8102E, 0x2E7D32, 0x1565C0};
        for (int i = 0; i < colors.length; i++) {
            BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 90; y++)
                for (int x = 0; x < 160; x++) img.setRGB(x, y, x < 8 * (i + 1) ? 0xF5C542 : colors[i]);
            ImageIO.write(img, "png", new File(dir, "config/news" + (i + 1) + ".png"));
        }
        write(dir, "config/news.json", utf8(new JSONArray()
                .put(obj("title", "Открытие сервера", "description", "Ленинград ждёт новых жителей.",
                        "image_url", CONFIG + "news1.png", "button", "Подробнее", "link", "https://game.example/lk/"))
                .put(obj("title", "Двойной опыт", "description", "Все выходные опыт на Москве удвоен.",
                        "image_url", CONFIG + "news2.png", "button", "", "link", ""))
                .put(obj("title", "Бонус к пополнению", "description", "Пополните счёт и получите бонус.",
                        "image_url", CONFIG + "news3.png", "button", "Пополнить", "link", "https://game.example/donate"))
                .toString()));
        return dir;
    }

    /** A 7z archive of (name, bytes) pairs; null bytes make a folder entry. */
    private static void sevenZ(File out, Object... entries) throws IOException {
        out.getParentFile().mkdirs();
        try (SevenZOutputFile z = new SevenZOutputFile(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName((String) entries[i]);
                e.setDirectory(entries[i + 1] == null);
                z.putArchiveEntry(e);
                if (entries[i + 1] != null) z.write((byte[]) entries[i + 1]);
                z.closeArchiveEntry();
            }
        }
    }

    private static void write(File dir, String name, byte[] data) throws IOException {
        FileUtils.writeByteArrayToFile(new File(dir, name), data);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /** n bytes of random hex lines. */
    private static byte[] text(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(Long.toHexString(RND.nextLong())).append('\n');
        return utf8(sb.substring(0, n));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
