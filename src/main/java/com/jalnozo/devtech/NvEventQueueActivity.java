package com.jalnozo.devtech;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevia.core.DialogClientSettingsFPSFragment;
import com.gardevia.core.R;
import com.jalnozo.ui.bind.BindManager;
import com.jalnozo.ui.context.ContextManager;
import com.jalnozo.ui.dialog.DialogWindow;
import com.jalnozo.ui.menu.MenuPlayerManager;
import com.jalnozo.ui.speedometer.SpeedometerManager;
import com.jalnozo.ui.tab.TabMenu;
import com.jalnozo.ui.views.KeyboardManager;

/**
 * Hosts the game engine: its full-screen game view, the Android UI layer over it, the on-screen
 * keyboard and the HUD settings container. The static methods are the calls into the engine
 * ({@link NativeEngine}); the engine answers through the public manager fields.
 */
public class NvEventQueueActivity extends AppCompatActivity implements KeyboardManager.InputListener {
    private static NvEventQueueActivity instance;
    public static KeyboardManager keyboardManager;
    public static BindManager bindManager;
    public static MenuPlayerManager menuPlayerManager;
    public static TabMenu tabMenu;
    public static SpeedometerManager speedometerManager;
    public static ContextManager contextManager;
    public static DialogWindow dialogWindow;
    private FrameLayout mAndroidUI;

    public static NvEventQueueActivity getInstance() {
        return instance;
    }

    /** The layer over the game view that the UI managers add their views to. */
    public FrameLayout getAndroidUI() {
        return mAndroidUI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_game);
        mAndroidUI = findViewById(R.id.androidUI);
        findViewById(R.id.gameView).setOnTouchListener((View v, MotionEvent event) -> {
            contextManager.onGameTouch(event, v.getWidth(), v.getHeight());
            return true;
        });
        keyboardManager = new KeyboardManager(this);
        bindManager = new BindManager(this);
        menuPlayerManager = new MenuPlayerManager(this);
        tabMenu = new TabMenu(this);
        speedometerManager = new SpeedometerManager(this);
        contextManager = new ContextManager(this);
        dialogWindow = new DialogWindow(this);
        NativeEngine.init(this);
    }

    /** A chat line typed on the on-screen keyboard. */
    @Override
    public void OnInputEnd(String input) {
        NativeEngine.onInputEnd(input);
    }

    /** A UI element was tapped: group 0 player menu, 1 binds, 2 speedometer, 3 context menu. */
    public static void clickInterfaceId(int group, int id) {
        NativeEngine.clickInterfaceId(group, id);
    }

    /** A window was closed by its button: 0 tab menu, 1 player menu. */
    public static void clickInterfaceClose(int id) {
        NativeEngine.clickInterfaceClose(id);
    }

    /** A hold on the game view at (x, y) of a w x h view; the engine answers with setContext. */
    public static void contextPick(float x, float y, float w, float h) {
        NativeEngine.contextPick(x, y, w, h);
    }

    /** The answer to an engine dialog: button 1 or 0, the picked item and the entered text. */
    public static void sendDialogResponse(int dialogId, int button, int item, String input) {
        NativeEngine.dialogResponse(dialogId, button, item, input);
    }

    /** {x, y} of a HUD element, -1 where the engine has none. */
    public int[] safeGetNativeHudElementPosition(int id) {
        return NativeEngine.getHudElementPosition(id);
    }

    public int[] safeGetNativeHudElementScale(int id) {
        return NativeEngine.getHudElementScale(id);
    }

    public void safeSetNativeHudElementPosition(int id, int x, int y) {
        NativeEngine.setHudElementPosition(id, x, y);
    }

    public void safeSetNativeHudElementScale(int id, int x, int y) {
        NativeEngine.setHudElementScale(id, x, y);
    }

    public void onSettingsWindowSave() {
        NativeEngine.onSettingsWindowSave();
    }

    /** Called by the engine: opens the HUD settings over the game; the back key closes them. */
    public void showHudSettings() {
        runOnUiThread(() -> {
            ViewGroup container = findViewById(R.id.hudSettings);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.hudSettings, DialogClientSettingsFPSFragment.createInstance("hud").setRoot(container), "hud")
                    .addToBackStack(null)
                    .commit();
        });
    }

    /** Turns system autofill off for a field that the game's own keyboard fills. */
    public static void fixEditTextForAndroidXiaomi(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
    }

    /** Graphics level for a device without a setting: 0 below 3 GB of memory, 1 below 6 GB, else 2. */
    public static int defaultGraphicsLevel(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        long gb = 1024L * 1024L * 1024L;
        return info.totalMem < 3 * gb ? 0 : info.totalMem < 6 * gb ? 1 : 2;
    }
}
