// Stand-in for the Android device that runs the app: Robolectric opens the first activity with the
// manifest's application, opens each activity the app starts, lets the main looper and the app's
// threads run, saves a PNG of each screen and prints the activities in order. It never clicks or
// types. The device's storage (app data and external files) is kept in <buildDir>/device between
// runs, as a phone keeps it between launches; delete that folder for a fresh install.
//   mvn test -Dtest=Start#launcher      mvn test -Dtest=Start#game
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.gardevia.game.activity.SplashActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final long QUIET_MS = 15000, MAX_MS = 180000;

    private final File out = new File(System.getProperty("buildDir", "target"));
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private int screens, toasts;

    @Test
    public void launcher() throws Exception {
        run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), SplashActivity.class, "launcher");
    }

    @Test
    @Config(qualifiers = "land")
    public void game() throws Exception {
        run(new Intent(), com.gardevia.game.GTASA.class, "game");
    }

    private void run(Intent intent, Class<? extends Activity> first, String name) throws Exception {
        StandInServer.start();
        // The notification permission is granted as a device that already answered its dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        android.app.Application app = RuntimeEnvironment.getApplication();
        File device = new File(out, "device"), shots = new File(out, "screens/" + name);
        FileUtils.deleteQuietly(shots);
        shots.mkdirs();
        File data = app.getDataDir(), ext = app.getExternalFilesDir(null).getParentFile();
        if (new File(device, "data").isDirectory()) FileUtils.copyDirectory(new File(device, "data"), data);
        if (new File(device, "external").isDirectory()) FileUtils.copyDirectory(new File(device, "external"), ext);
        try {
            open(first, intent, shots);
            long start = System.currentTimeMillis(), last = start;
            while (System.currentTimeMillis() - last < QUIET_MS && System.currentTimeMillis() - start < MAX_MS) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (ShadowToast.shownToastCount() > toasts) {
                    toasts = ShadowToast.shownToastCount();
                    System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) continue;
                last = System.currentTimeMillis();
                Class<?> cls = next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
                // A device would hand an intent with no component, such as a web link, to another
                // app; here it is only printed and no screen opens.
                if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                    System.out.println("-> outside the app: " + next);
                    continue;
                }
                open(cls.asSubclass(Activity.class), next, shots);
            }
            for (ActivityController<? extends Activity> c : open) save(c.get(), shots, "last");
        } finally {
            FileUtils.copyDirectory(data, new File(device, "data"));
            FileUtils.copyDirectory(ext, new File(device, "external"));
        }
    }

    private void open(Class<? extends Activity> cls, Intent intent, File shots) throws Exception {
        // Unlike on a device, an activity that called finish() is destroyed only here, when the
        // next activity opens; opening one does not pause or stop those still open either, since
        // setup() takes just the new activity to resumed, so earlier ones stay resumed.
        for (ActivityController<? extends Activity> c : new ArrayList<>(open)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                open.remove(c);
            }
        }
        System.out.println("-> " + cls.getName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        open.add(c);
        save(c.get(), shots, cls.getSimpleName());
    }

    private void save(Activity a, File shots, String tag) throws Exception {
        if (a.isFinishing() && tag.equals("last")) return;
        View root = a.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(shots, String.format("%02d-%s-%s.png", ++screens, a.getClass().getSimpleName(), tag));
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   screen: " + f);
    }
}
