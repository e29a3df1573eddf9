/*
 * Boots the game under Robolectric in landscape, as the launcher would, and gives subclass tests
 * helpers to drive it. openGame runs before each test: it empties NativeEngine's recorded calls
 * and maps, sets its static flags, starts the launcher activity, takes the intent that activity
 * started and builds the game activity from it. The helpers tap, touch and hold views, then
 * advance the main looper's clock so posted and delayed work runs. last and count read
 * NativeEngine.calls, the string list the tests assert on.
 */
package com.jalnozo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.core.R;
import com.jalnozo.devtech.NativeEngine;
import com.jalnozo.devtech.NvEventQueueActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** Opens the game as the launcher does and drives it; NativeEngine is the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
abstract class GameTestBase {
    NvEventQueueActivity game;
    Intent gameIntent;

    @Before
    public void openGame() throws Exception {
        // NativeEngine keeps its state in static fields, which outlive the activity, so the calls
        // and maps are emptied here to keep one test's data out of the next.
        NativeEngine.calls.clear();
        ((Map<?, ?>) field(NativeEngine.class, "sPositions").get(null)).clear();
        ((Map<?, ?>) field(NativeEngine.class, "sScales").get(null)).clear();
        // The flags are private, so reflection sets each one to a fixed starting value.
        field(NativeEngine.class, "sEngine").set(null, true);
        field(NativeEngine.class, "sLights").set(null, false);
        field(NativeEngine.class, "sLocked").set(null, false);
        Robolectric.buildActivity(com.gardevia.game.GTASA.class, new Intent()).setup();
        // The game is not built directly: its intent is whatever the launcher started, so it
        // receives the same extras.
        gameIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        game = Robolectric.buildActivity(com.gardevia.core.GTASA.class, gameIntent).setup().get();
        idle(100);
    }

    static Field field(Class<?> cls, String name) throws Exception {
        // setAccessible is needed because the fields read and written this way are private.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        // Looks only at fields declared by the object's own runtime class, so a field inherited
        // from a superclass throws NoSuchFieldException.
        return field(o.getClass(), name).get(o);
    }

    static void idle(long ms) {
        // The main looper stays paused, so delayed tasks run only when its clock is advanced here,
        // by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T extends View> T v(int id) {
        return game.findViewById(id);
    }

    static void click(View view) {
        view.performClick();
        // The 300 ms idle lets work that the click posts finish before the test asserts.
        idle(300);
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event takes the current uptime as both its down time and its event time, and it is
        // recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Holds a finger still at the given share of the game view until the pick time has passed. */
    void hold(float fx, float fy) {
        View g = v(R.id.gameView);
        touch(g, MotionEvent.ACTION_DOWN, g.getWidth() * fx, g.getHeight() * fy);
        // 600 ms between down and up is long enough for the pick timer to fire. For example, fx
        // 0.5 on a view 1000 wide touches x = 500.
        idle(600);
        touch(g, MotionEvent.ACTION_UP, g.getWidth() * fx, g.getHeight() * fy);
    }

    static String last() {
        // Throws IndexOutOfBoundsException when no call has been recorded.
        return NativeEngine.calls.get(NativeEngine.calls.size() - 1);
    }

    static long count(String prefix) {
        // Counts recorded calls by prefix; for example, "contextPick" matches every pick call
        // whatever its arguments.
        return NativeEngine.calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    View bind(int id) {
        return NvEventQueueActivity.bindManager.mView.findViewById(id);
    }

    /** The row shown at pos: the tab list's paging can leave its holders awaiting a rebind. */
    static View row(View list, int pos) {
        // getChildAt indexes the laid-out child views, not adapter positions, so pos only means
        // the row on screen.
        return ((RecyclerView) list).getChildAt(pos);
    }

    /** Opens the player menu through its bind and taps the item at pos. */
    void menuItem(int pos) {
        click(bind(R.id.button_view_menu));
        click(row(NvEventQueueActivity.menuPlayerManager.mView.findViewById(R.id.rvMenuPlayer), pos)
                .findViewById(R.id.imageView162));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
