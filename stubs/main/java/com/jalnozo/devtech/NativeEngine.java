// Stand-in for the native game engine: plain Java behind the calls NvEventQueueActivity makes where
// a real build calls native code. It records every call and answers through the activity's managers
// on the UI thread, as the engine does through JNI, so the game UI runs without the engine.
package com.jalnozo.devtech;

import android.util.Log;

import com.jalnozo.ui.dialog.DialogWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeEngine {
    /** Every call, in order, e.g. "clickInterfaceId 1 2". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Integer, int[]> sPositions = new HashMap<>();
    private static final Map<Integer, int[]> sScales = new HashMap<>();
    private static NvEventQueueActivity sActivity;
    private static boolean sEngine = true;
    private static boolean sLights;
    private static boolean sLocked;

    private NativeEngine() {
    }

    private static void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
        Log.i("NativeEngine", line.toString());
    }

    private static void ui(Runnable answer) {
        sActivity.runOnUiThread(answer);
    }

    /** Game start: the bind panel, and the player sits in a car, so the speedometer. */
    public static void init(NvEventQueueActivity activity) {
        sActivity = activity;
        record("init");
        ui(() -> {
            NvEventQueueActivity.bindManager.showBindPanel(true);
            NvEventQueueActivity.speedometerManager.setVisible(true);
            sendCar();
        });
    }

    private static void sendCar() {
        NvEventQueueActivity.speedometerManager.setInfo(87, 32, 50, 123456, 900, sEngine, sLocked, sLights);
    }

    /** The player taps the chat line: the keyboard opens for a chat message. */
    public static void openChat() {
        record("openChat");
        ui(() -> NvEventQueueActivity.keyboardManager.showKeyBoard(true, false, false));
    }

    /** A chat line is sent and the chat input closes. */
    public static void onInputEnd(String input) {
        record("chat", input);
        ui(() -> NvEventQueueActivity.keyboardManager.showKeyBoard(false, false, false));
    }

    public static void clickInterfaceId(int group, int id) {
        record("clickInterfaceId", group, id);
        ui(() -> {
            if (group == 1 && id == 2) {
                showPlayers();
            } else if (group == 1 && id == 6) {
                showPlayerMenu();
            } else if (group == 0) {
                playerMenuItem(id);
            } else if (group == 2 && id >= 3 && id <= 5) {
                if (id == 3) sEngine = !sEngine;
                if (id == 4) sLights = !sLights;
                if (id == 5) sLocked = !sLocked;
                sendCar();
            }
        });
    }

    private static void showPlayers() {
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenu(true);
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenuPlayersText(4, 100);
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenuAdd(0, "Ivan_Petrov", 12, 35, 1);
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenuAdd(3, "John_Doe", 5, 80, 0);
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenuAdd(7, "Anna_Smirnova", 20, 41, 0);
        NvEventQueueActivity.tabMenu.SetInterfaceTabMenuAdd(12, "Oleg_Sidorov", 1, 120, 0);
    }

    /** Four items: item 3 has an icon id the client lacks, item 4 a colour it cannot parse. */
    private static void showPlayerMenu() {
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenu(true);
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuClearRecycle(true);
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuHead("FFC94A", "Меню игрока");
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuAddItem(1, "5BE07A", "Статистика");
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuAddItem(2, "4AA8FF", "Репорт");
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuAddItem(99, "FF8A2A", "Интерфейс");
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenuAddItem(5, "not-a-colour", "Транспорт");
    }

    /** Items 1, 2 and 4 open a dialog, item 3 the HUD settings; the menu closes first. */
    private static void playerMenuItem(int item) {
        NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenu(false);
        DialogWindow dialog = NvEventQueueActivity.dialogWindow;
        if (item == 1) {
            dialog.show(1, DialogWindow.STYLE_TABLIST_HEADERS, "Статистика",
                    "Параметр\tЗначение\nУровень\t12\nДеньги\t$15000\nФракция\tнет", "Закрыть", "");
        } else if (item == 2) {
            dialog.show(2, DialogWindow.STYLE_INPUT, "Репорт", "Опишите проблему:", "Отправить", "Отмена");
        } else if (item == 3) {
            sActivity.showHudSettings();
        } else if (item == 4) {
            dialog.show(4, DialogWindow.STYLE_LIST, "Транспорт", "Sultan\nInfernus\nNRG-500", "Выбрать", "Отмена");
        }
    }

    /** 0 tab menu, 1 player menu. */
    public static void clickInterfaceClose(int id) {
        record("clickInterfaceClose", id);
        ui(() -> {
            if (id == 0) NvEventQueueActivity.tabMenu.SetInterfaceTabMenu(false);
            if (id == 1) NvEventQueueActivity.menuPlayerManager.SetInterfacePlayerMenu(false);
        });
    }

    /** A car was picked: its actions, opened at once; the wheel-lock action is disabled. */
    public static void contextPick(float x, float y, float w, float h) {
        record("contextPick", x, y, w, h);
        ui(() -> NvEventQueueActivity.contextManager.setContext(0x80, "Sultan", "Транспорт",
                new int[]{1, 5, 305, 6}, new int[]{0, 0, 1, 0},
                new String[]{"Двигатель", "Фары", "Блокиратор", "Ограничитель"}));
    }

    public static void dialogResponse(int dialogId, int button, int item, String input) {
        record("dialogResponse", dialogId, button, item, input);
    }

    public static int[] getHudElementPosition(int id) {
        record("getHudElementPosition", id);
        int[] value = sPositions.get(id);
        return value != null ? value.clone() : new int[]{-1, -1};
    }

    public static int[] getHudElementScale(int id) {
        record("getHudElementScale", id);
        int[] value = sScales.get(id);
        return value != null ? value.clone() : new int[]{-1, -1};
    }

    public static void setHudElementPosition(int id, int x, int y) {
        record("setHudElementPosition", id, x, y);
        sPositions.put(id, new int[]{x, y});
    }

    public static void setHudElementScale(int id, int x, int y) {
        record("setHudElementScale", id, x, y);
        sScales.put(id, new int[]{x, y});
    }

    public static void onSettingsWindowSave() {
        record("onSettingsWindowSave");
    }
}
