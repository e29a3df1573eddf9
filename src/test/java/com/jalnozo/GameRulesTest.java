package com.jalnozo;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.gardevia.core.R;
import com.jalnozo.devtech.NativeEngine;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.ui.bind.BindManager;
import com.jalnozo.ui.context.ContextManager;
import com.jalnozo.ui.dialog.DialogWindow;
import com.jalnozo.ui.speedometer.SpeedometerManager;
import com.jalnozo.ui.tab.TabMenu;

import org.junit.Test;

/** Rules the game jobs rest on, where a job test does not already take the path. */
public class GameRulesTest extends GameTestBase {

    static String rep(char c, int n) {
        return new String(new char[n]).replace('\0', c);
    }

    void paste(String clip) {
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        v(R.id.contentButtonSymbolPaste).performClick();
    }

    @Test
    public void keyboardPasteCapsAndHistoryBounds() {
        EditText in = v(R.id.contentText);
        View enter = v(R.id.contentButtonSymbolEnter), up = v(R.id.contentHistoryUp), down = v(R.id.contentHistoryDown);
        NativeEngine.openChat();
        up.performClick();
        assertEquals("", in.getText().toString());
        paste("\u00fc\u20ac\u0439\u0001x\uD83D\uDE00");
        assertEquals("\u20ac\u0439x", in.getText().toString());
        in.setText(rep('a', 120));
        in.setSelection(110, 120);
        paste(rep('b', 30));
        assertEquals(rep('a', 110) + rep('b', 18), in.getText().toString());
        paste("c");
        assertEquals(128, in.length());
        NvEventQueueActivity.keyboardManager.showKeyBoard(true, false, true);
        in.setText(rep('a', 120));
        in.setSelection(120);
        paste(rep('b', 30));
        assertEquals(127, in.length());
        NvEventQueueActivity.keyboardManager.showKeyBoard(false, false, false);

        for (int i = 0; i < 22; i++) {
            NativeEngine.openChat();
            in.setText("m" + i);
            enter.performClick();
        }
        NativeEngine.openChat();
        for (int i = 0; i < 25; i++) up.performClick();
        assertEquals("m2", in.getText().toString());
        down.performClick();
        assertEquals("m3", in.getText().toString());
        for (int i = 0; i < 25; i++) down.performClick();
        assertEquals("", in.getText().toString());
        up.performClick();
        assertEquals("m21", in.getText().toString());
    }

    @Test
    public void tabMenuKeepsFullListBehindFilter() {
        TabMenu tab = NvEventQueueActivity.tabMenu;
        tab.SetInterfaceTabMenuAdd(1, "Early_Bird", 1, 1, 0);
        click(bind(R.id.button_view_tab));
        RecyclerView list = tab.mView.findViewById(R.id.recyclerView);
        EditText search = tab.mView.findViewById(R.id.editTextTextPersonName);
        search.setText("zzz");
        assertEquals(0, list.getAdapter().getItemCount());
        search.setText("john");
        tab.SetInterfaceTabMenuAdd(20, "Johnny_Cash", 3, 50, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("");
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void contextHoldRules() {
        ContextManager c = NvEventQueueActivity.contextManager;
        float[][] excluded = {{0.1f, 0.9f}, {0.29f, 0.46f}, {0.9f, 0.5f}, {0.1f, 0.1f}};
        for (float[] p : excluded) hold(p[0], p[1]);
        assertEquals(0, count("contextPick"));
        float[][] allowed = {{0.9f, 0.1f}, {0.1f, 0.4f}, {0.31f, 0.9f}};
        for (float[] p : allowed) {
            hold(p[0], p[1]);
            c.clearContext();
        }
        assertEquals(3, count("contextPick"));

        View g = v(R.id.gameView);
        float slop = 14 * game.getResources().getDisplayMetrics().density, x = g.getWidth() / 2f, y = g.getHeight() / 3f;
        touch(g, MotionEvent.ACTION_DOWN, x, y);
        touch(g, MotionEvent.ACTION_MOVE, x + slop + 2, y);
        idle(600);
        assertEquals(3, count("contextPick"));
        touch(g, MotionEvent.ACTION_DOWN, x, y);
        touch(g, MotionEvent.ACTION_MOVE, x + slop - 2, y);
        idle(600);
        assertEquals(4, count("contextPick"));
        c.clearContext();

        NvEventQueueActivity.bindManager.setSuppressedByDialog(true);
        hold(0.5f, 0.3f);
        NvEventQueueActivity.bindManager.setSuppressedByDialog(false);
        NvEventQueueActivity.bindManager.showBindPanel(false);
        hold(0.5f, 0.3f);
        assertEquals(4, count("contextPick"));
        assertFalse(c.isShow());
    }

    @Test
    public void speedometerAndBindVisibility() {
        SpeedometerManager s = NvEventQueueActivity.speedometerManager;
        BindManager b = NvEventQueueActivity.bindManager;
        s.setVisible(false);
        idle(200);
        assertFalse(s.isShow());
        s.setVisible(true);
        b.showBindPanel(false);
        idle(200);
        assertFalse(b.isShow());
        assertFalse(s.isShow());
        b.setSuppressedByDialog(true);
        b.setSuppressedByDialog(false);
        idle(200);
        assertFalse(b.isShow());
        assertFalse(s.isShow());
        b.setSuppressedByDialog(true);
        b.showBindPanel(true);
        idle(200);
        assertFalse(b.isShow());
        assertFalse(s.isShow());
        s.setVisible(false);
        b.setSuppressedByDialog(false);
        idle(200);
        assertTrue(b.isShow());
        assertFalse(s.isShow());
        s.setVisible(true);
        assertTrue(s.isShow());
    }

    /** Hidden and shown again within one fade: the bind panel comes back, so must the speedometer. */
    @Test
    public void speedometerBackAfterQuickHideAndShow() {
        NvEventQueueActivity.bindManager.showBindPanel(false);
        NvEventQueueActivity.bindManager.showBindPanel(true);
        idle(300);
        assertTrue(NvEventQueueActivity.bindManager.isShow());
        assertTrue(NvEventQueueActivity.speedometerManager.isShow());
    }

    @Test
    public void tableRowHighlightInEveryColumn() {
        menuItem(0);
        DialogWindow d = NvEventQueueActivity.dialogWindow;
        assertEquals(2, ((ViewGroup) d.mView.findViewById(R.id.dialogHeader)).getChildCount());
        ViewGroup list = d.contentLinearList;
        assertEquals(2, list.getChildCount());
        click(((ViewGroup) list.getChildAt(1)).getChildAt(2));
        assertEquals(2, d.selectedItem);
        for (int c = 0; c < 2; c++) {
            ViewGroup column = (ViewGroup) list.getChildAt(c);
            assertEquals(3, column.getChildCount());
            for (int i = 0; i < 3; i++) {
                assertEquals(i == 2 ? 0xFFDE1212 : 0x40000000, column.getChildAt(i).getBackgroundTintList().getDefaultColor());
            }
        }
        click(d.mView.findViewById(R.id.dialogButton1));
        assertEquals("dialogResponse 1 1 2 Фракция", last());
    }

    @Test
    public void hudBarsMissingAreSentAsMinusOne() {
        menuItem(2);
        View root = game.getSupportFragmentManager().findFragmentByTag("hud").getView();
        for (int id : new int[]{R.id.hud_element_pos_y_11, R.id.hud_element_scale_x_10}) {
            View bar = root.findViewById(id);
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        ((SeekBar) root.findViewById(R.id.hud_element_pos_x_10)).setProgress(5);
        assertTrue(NativeEngine.calls.contains("setHudElementPosition 11 1 -1"));
        assertEquals("setHudElementScale 10 -1 1", NativeEngine.calls.get(NativeEngine.calls.size() - 2));
    }
}
