/*
 * Drives the in-game Android UI around the GTASA game activity, one test per job: bind buttons,
 * player list, player menu, speedometer, context ring, chat keyboard, dialog window and HUD
 * settings. Each test acts through clicks, touches and NativeEngine calls. It then checks both the
 * views and the strings the UI sends to NativeEngine, which NativeEngine.calls keeps in order and
 * which last() is compared against as the newest entry. The UI managers are read through static
 * fields on NvEventQueueActivity, so the tests check the same objects the game code uses.
 */
package com.jalnozo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.core.R;
import com.jalnozo.devtech.NativeEngine;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.ui.context.ContextManager;
import com.jalnozo.ui.dialog.DialogWindow;
import com.jalnozo.ui.menu.MenuPlayerManager;
import com.jalnozo.ui.speedometer.SpeedometerManager;
import com.jalnozo.ui.tab.TabMenu;

import org.junit.Test;

/** One test per game job. */
public class GameJobsTest extends GameTestBase {

    @Test
    public void gameScreen() {
        // The game must start with the GTASA activity and with init as the first engine call.
        assertEquals(com.gardevia.core.GTASA.class.getName(), gameIntent.getComponent().getClassName());
        assertEquals("init", NativeEngine.calls.get(0));
        View ui = v(R.id.androidUI);
        ViewGroup screen = (ViewGroup) ui.getParent();
        // The UI layer must sit above the game surface (a higher child index) and be laid out
        // wider than tall; at start only the bind panel shows, attached to that layer.
        assertTrue(screen.indexOfChild(ui) > screen.indexOfChild(v(R.id.gameView)));
        assertTrue(ui.getWidth() > ui.getHeight());
        assertEquals(View.GONE, v(R.id.keyboardStandard).getVisibility());
        assertFalse(NvEventQueueActivity.keyboardManager.IsShowing());
        assertTrue(NvEventQueueActivity.bindManager.isShow());
        assertSame(ui, NvEventQueueActivity.bindManager.mView.getParent());
    }

    @Test
    public void bindPanel() {
        // The panel toggle shows these three keys, and a second toggle hides them again.
        int[] keys = {R.id.button_view_y, R.id.button_view_n, R.id.button_view_h};
        click(bind(R.id.button_view_panel));
        for (int k : keys) assertEquals(View.VISIBLE, bind(k).getVisibility());
        int[] ids = {R.id.button_view_alt, R.id.button_view_tab, R.id.button_view_y, R.id.button_view_n,
                R.id.button_view_h, R.id.button_view_menu};
        // Each button reports clickInterfaceId with group 1 and its 1-based place in ids, from alt
        // as 1 to menu as 6.
        for (int i = 0; i < ids.length; i++) {
            click(bind(ids[i]));
            assertEquals("clickInterfaceId 1 " + (i + 1), last());
        }
        click(bind(R.id.button_view_panel));
        for (int k : keys) assertEquals(View.GONE, bind(k).getVisibility());

        // A hold at half width and 30% height opens the context ring; menuItem(3) then opens a
        // dialog that hides the bind panel, speedometer and ring until it is answered.
        hold(0.5f, 0.3f);
        assertTrue(NvEventQueueActivity.contextManager.isShow());
        menuItem(3);
        assertTrue(NvEventQueueActivity.dialogWindow.isShow());
        assertFalse(NvEventQueueActivity.bindManager.isShow());
        assertFalse(NvEventQueueActivity.speedometerManager.isShow());
        assertFalse(NvEventQueueActivity.contextManager.isShow());
        // Button 2 answers dialog 4 with 0 and the still-selected item 0, "Sultan"; the
        // dialogWindow test gets 1 there from button 1. Answering brings the bind panel and
        // speedometer back.
        click(NvEventQueueActivity.dialogWindow.mView.findViewById(R.id.dialogButton2));
        assertEquals("dialogResponse 4 0 0 Sultan", last());
        assertTrue(NvEventQueueActivity.bindManager.isShow());
        assertTrue(NvEventQueueActivity.speedometerManager.isShow());
        assertFalse(NvEventQueueActivity.contextManager.isShow());
    }

    @Test
    public void playerList() {
        // The tab key opens the list, with 4 players against a limit of 100 shown as "4" and
        // "/100".
        click(bind(R.id.button_view_tab));
        TabMenu tab = NvEventQueueActivity.tabMenu;
        assertTrue(tab.isShow());
        assertEquals("4", text(tab.mView, R.id.textView15));
        assertEquals("/100", text(tab.mView, R.id.textView30));
        View list = tab.mView.findViewById(R.id.recyclerView);
        assertEquals(4, ((RecyclerView) list).getAdapter().getItemCount());
        assertEquals("Anna_Smirnova", text(row(list, 2), R.id.tabItemNickname));
        EditText search = tab.mView.findViewById(R.id.editTextTextPersonName);
        // The search is expected to ignore case and to let a space match the underscore, so "jOhN
        // d" leaves only John_Doe, id 3.
        search.setText("jOhN d");
        idle(100);
        assertEquals(1, ((RecyclerView) list).getAdapter().getItemCount());
        assertEquals("John_Doe", text(row(list, 0), R.id.tabItemNickname));
        assertEquals("3", text(row(list, 0), R.id.tabItemId));
        search.setText("OLEG_sid");
        idle(100);
        assertEquals("Oleg_Sidorov", text(row(list, 0), R.id.tabItemNickname));
        // Close reports clickInterfaceClose with 0 for the tab menu and hides it.
        click(tab.mView.findViewById(R.id.imageButton));
        assertEquals("clickInterfaceClose 0", last());
        assertFalse(tab.isShow());
    }

    @Test
    public void playerMenu() {
        click(bind(R.id.button_view_menu));
        MenuPlayerManager menu = NvEventQueueActivity.menuPlayerManager;
        TextView head = menu.mView.findViewById(R.id.textView43);
        assertEquals("Меню игрока", head.getText().toString());
        // The header must keep this exact ARGB text colour.
        assertEquals(0xFFFFC94A, head.getCurrentTextColor());
        View list = menu.mView.findViewById(R.id.rvMenuPlayer);
        assertEquals(4, ((RecyclerView) list).getAdapter().getItemCount());
        int[] icons = {R.drawable.game_icon_stats, R.drawable.game_icon_report, R.drawable.game_icon_default,
                R.drawable.game_icon_car};
        int[] tints = {0xFF5BE07A, 0xFF4AA8FF, 0xFFFF8A2A, 0xFFFFFFFF};
        // Each row's icon must come from its drawable resource and carry an SRC_IN filter in its
        // colour from tints.
        for (int i = 0; i < 4; i++) {
            ImageView icon = row(list, i).findViewById(R.id.imageView163);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(new PorterDuffColorFilter(tints[i], PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        }
        assertEquals("Транспорт", text(row(list, 3), R.id.textView279));
        // The player menu's close reports clickInterfaceClose 1, unlike the tab menu's 0.
        click(menu.mView.findViewById(R.id.imageButton62));
        assertEquals("clickInterfaceClose 1", last());
        assertFalse(menu.isShow());
        // menuItem(1) must forward clickInterfaceId 0 2 and close the menu; this is checked with
        // contains, not as the newest call.
        menuItem(1);
        assertTrue(NativeEngine.calls.contains("clickInterfaceId 0 2"));
        assertFalse(menu.isShow());
    }

    @Test
    public void speedometer() throws Exception {
        SpeedometerManager s = NvEventQueueActivity.speedometerManager;
        assertTrue(s.isShow());
        // The root's first child is a column whose first child is the quick-button row, hidden
        // until the column's second child is clicked.
        ViewGroup column = (ViewGroup) ((ViewGroup) s.mView).getChildAt(0);
        ViewGroup buttons = (ViewGroup) column.getChildAt(0);
        assertEquals(View.GONE, buttons.getVisibility());
        click(column.getChildAt(1));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Each quick button's tint is read by reflection from mTint before and after its click;
        // click i reports clickInterfaceId 2 with 3 + i, so the first gives "2 3" and the fourth
        // "2 6".
        int[] before = {0xFF5BE07A, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
        int[] after = {0xFFFFFFFF, 0xFFFFC94A, 0xFFE5262A, 0xFFFFFFFF};
        for (int i = 0; i < 4; i++) {
            View quick = ((ViewGroup) buttons.getChildAt(i)).getChildAt(0);
            assertEquals(before[i], get(quick, "mTint"));
            click(buttons.getChildAt(i));
            assertEquals("clickInterfaceId 2 " + (3 + i), last());
            assertEquals(after[i], get(quick, "mTint"));
        }
        // The row is still visible after 5.4 s and gone by 5.9 s, so it hides itself somewhere
        // between those times after the last click.
        idle(5400);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        idle(500);
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void contextMenu() {
        ContextManager c = NvEventQueueActivity.contextManager;
        View g = v(R.id.gameView);
        // The touch point is half the width and 30% of the height; the pick report carries these
        // and the view size as floats.
        float x = g.getWidth() * 0.5f, y = g.getHeight() * 0.3f;
        touch(g, MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        // Step task by task: the ring's animation would carry a plain idle on to the pick.
        for (int i = 0; i < 50 && !c.isShow(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // While the finger is still down the ring has one child, and the engine has seen only
        // init.
        assertEquals(1, ((ViewGroup) c.mView).getChildCount());
        assertEquals("init", last());
        idle(400);
        // On release the report is the point and the view size: a 1000×600 view gives "contextPick
        // 500.0 180.0 1000.0 600.0". The menu then holds six children.
        touch(g, MotionEvent.ACTION_UP, x, y);
        assertEquals("contextPick " + x + " " + y + " " + (float) g.getWidth() + " " + (float) g.getHeight(), last());
        ViewGroup menu = (ViewGroup) c.mView;
        assertEquals(6, menu.getChildCount());
        // Child 2 picks option 1 and closes the ring; after a fresh hold, children 4 and 0 also
        // close it and leave a contextPick as the newest call.
        click(menu.getChildAt(2));
        assertEquals("clickInterfaceId 3 1", last());
        assertFalse(c.isShow());
        hold(0.5f, 0.3f);
        click(((ViewGroup) c.mView).getChildAt(4));
        assertFalse(c.isShow());
        assertTrue(last().startsWith("contextPick"));
        hold(0.5f, 0.3f);
        click(((ViewGroup) c.mView).getChildAt(0));
        assertFalse(c.isShow());
        assertTrue(last().startsWith("contextPick"));
    }

    @Test
    public void keyboard() {
        // openChat shows the standard keyboard. The first key of the lower row toggles shift on
        // for w and off again for e, so the five clicks type "qWe".
        NativeEngine.openChat();
        assertEquals(View.VISIBLE, v(R.id.keyboardStandard).getVisibility());
        EditText in = v(R.id.contentText);
        ViewGroup up = v(R.id.sysmbolLineUp), down = v(R.id.sysmbolLineDown);
        View lang = v(R.id.contentButtonSymbolSpecLang);
        click(up.getChildAt(0));
        click(down.getChildAt(0));
        click(up.getChildAt(1));
        click(down.getChildAt(0));
        click(up.getChildAt(2));
        assertEquals("qWe", in.getText().toString());
        // The language key cycles three layouts: one with 11 upper-row keys that types й, one
        // whose first key types 1, then back to the one starting with q.
        click(lang);
        assertEquals(11, up.getChildCount());
        click(up.getChildAt(0));
        click(lang);
        click(up.getChildAt(0));
        click(lang);
        assertEquals("q", ((TextView) up.getChildAt(0)).getText().toString());
        assertEquals("qWeй1", in.getText().toString());
        // The expected text shows that the last lower-row key removed the 1 and space added one
        // space. The paste adds "мир ok" with no tab, line break or emoji, and one space between
        // the words.
        click(down.getChildAt(down.getChildCount() - 1));
        click(v(R.id.contentButtonSymbolSpace));
        ClipboardManager clip = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("", "\tмир\r\n\uD83D\uDE00ok"));
        click(v(R.id.contentButtonSymbolPaste));
        assertEquals("qWeй мир ok", in.getText().toString());
        // Enter sends the line as a chat call and hides the keyboard; reopening starts empty, and
        // history up and down bring back the sent line and then the empty draft.
        click(v(R.id.contentButtonSymbolEnter));
        assertEquals("chat qWeй мир ok", last());
        assertEquals(View.GONE, v(R.id.keyboardStandard).getVisibility());
        NativeEngine.openChat();
        assertEquals("", in.getText().toString());
        click(v(R.id.contentHistoryUp));
        assertEquals("qWeй мир ok", in.getText().toString());
        click(v(R.id.contentHistoryDown));
        assertEquals("", in.getText().toString());
        // A keyboard height of 120 must lift the input line by a 120 px bottom margin.
        NvEventQueueActivity.keyboardManager.onHeightChanged(120);
        assertEquals(120, ((ViewGroup.MarginLayoutParams) v(R.id.keyboardInputLine).getLayoutParams()).bottomMargin);
    }

    @Test
    public void dialogWindow() {
        DialogWindow d = NvEventQueueActivity.dialogWindow;
        menuItem(3);
        assertEquals("Транспорт", text(d.mView, R.id.dialogCaption));
        assertFalse(NvEventQueueActivity.bindManager.isShow());
        ViewGroup column = (ViewGroup) d.contentLinearList.getChildAt(0);
        // The dialog's first column holds three entries; clicking the second sets selectedItem to
        // 1.
        assertEquals(3, column.getChildCount());
        click(column.getChildAt(1));
        assertEquals(1, d.selectedItem);
        click(d.mView.findViewById(R.id.dialogButton1));
        // Button 1 answers dialog 4 with 1, item 1 and "Infernus", closes the dialog and brings
        // back the bind panel.
        assertEquals("dialogResponse 4 1 1 Infernus", last());
        assertFalse(d.isShow());
        assertTrue(NvEventQueueActivity.bindManager.isShow());

        menuItem(1);
        EditText field = d.mView.findViewById(R.id.dialogInput);
        assertEquals(View.VISIBLE, field.getVisibility());
        // Tapping the input field opens the game keyboard; its Enter puts the typed q into the
        // field and must not send a chat call.
        click(field);
        assertTrue(NvEventQueueActivity.keyboardManager.IsShowing());
        click(((ViewGroup) v(R.id.sysmbolLineUp)).getChildAt(0));
        click(v(R.id.contentButtonSymbolEnter));
        assertFalse(NvEventQueueActivity.keyboardManager.IsShowing());
        assertEquals("q", field.getText().toString());
        assertFalse(last().startsWith("chat"));
        click(d.mView.findViewById(R.id.dialogButton1));
        // Button 1 answers dialog 2 with 1, item 0 and the field text "q".
        assertEquals("dialogResponse 2 1 0 q", last());
        assertTrue(NvEventQueueActivity.bindManager.isShow());
    }

    @Test
    public void hudSettings() throws Exception {
        // Element 10's position is set to 30, 40 before the fragment opens, so its two position
        // bars must show those values while every other bar shows 1.
        NativeEngine.setHudElementPosition(10, 30, 40);
        menuItem(2);
        Fragment f = game.getSupportFragmentManager().findFragmentByTag("hud");
        View root = f.getView();
        int[] ids = {R.id.hud_element_pos_x_10, R.id.hud_element_pos_y_10, R.id.hud_element_pos_x_11,
                R.id.hud_element_pos_y_11, R.id.hud_element_scale_x_10, R.id.hud_element_scale_y_10,
                R.id.hud_element_scale_x_11, R.id.hud_element_scale_y_11};
        int[] shown = {30, 40, 1, 1, 1, 1, 1, 1};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((SeekBar) root.findViewById(ids[i])).getProgress());
        }
        assertTrue(NativeEngine.calls.contains("getHudElementScale 11"));
        // n marks where new calls start; moving one bar to 70 must re-send every element's
        // position and scale in this exact order.
        int n = NativeEngine.calls.size();
        ((SeekBar) root.findViewById(R.id.hud_element_pos_x_11)).setProgress(70);
        assertEquals(java.util.Arrays.asList("setHudElementPosition 10 30 40", "setHudElementPosition 11 70 1",
                "setHudElementScale 10 1 1", "setHudElementScale 11 1 1"), NativeEngine.calls.subList(n, NativeEngine.calls.size()));
        SeekBar bar = root.findViewById(R.id.hud_element_scale_x_10);
        View other = root.findViewById(R.id.hud_element_pos_x_10);
        // Dragging a scale bar at half its height fades the other controls to alpha 0 while the
        // bar stays at 1; releasing it restores them and sends onSettingsWindowSave.
        int h = bar.getHeight() / 2;
        touch(bar, MotionEvent.ACTION_DOWN, 10, h);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, h);
        assertEquals(0f, other.getAlpha(), 0);
        assertEquals(1f, bar.getAlpha(), 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, h);
        assertEquals(1f, other.getAlpha(), 0);
        assertEquals("onSettingsWindowSave", last());
    }
}
