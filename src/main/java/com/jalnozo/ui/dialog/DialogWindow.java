package com.jalnozo.ui.dialog;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnozo.AndroidUI;
import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

/**
 * Engine dialog. Styles: 0 message, 1 input, 2 list, 3 password, 4 table (cells split by '\t'),
 * 5 table whose first row is the header; list and table rows are split by '\n'. The items are laid
 * out by column: contentLinearList holds one vertical LinearLayout per column and child i of every
 * column is item i's cell, as DialogOnClickOnButtonList expects. While open, the bind panel is
 * suppressed.
 */
public class DialogWindow extends AndroidUI {
    public static final int STYLE_INPUT = 1;
    public static final int STYLE_LIST = 2;
    public static final int STYLE_PASSWORD = 3;
    public static final int STYLE_TABLIST = 4;
    public static final int STYLE_TABLIST_HEADERS = 5;
    /** Cell tints, the same two DialogOnClickOnButtonList animates between. */
    private static final int TINT_IDLE = 0x40000000;
    private static final int TINT_SELECTED = 0xFFDE1212;

    public LinearLayout contentLinearList;
    /** Index of the picked list item, sent with the response; item 0 until another is tapped. */
    public int selectedItem;
    private TextView mCaption;
    private TextView mText;
    private LinearLayout mHeader;
    private EditText mInput;
    private Button mButton1;
    private Button mButton2;
    private int mDialogId;
    private int mStyle;
    /** First cell of each item: the text sent back for list styles. */
    private String[] mItemText = new String[0];

    public DialogWindow(NvEventQueueActivity context) {
        super(context);
    }

    @Override
    public void onCreateView() {
        if (isShow()) return;
        mView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_window, null);
        mContext.getAndroidUI().addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCaption = mView.findViewById(R.id.dialogCaption);
        mText = mView.findViewById(R.id.dialogText);
        mHeader = mView.findViewById(R.id.dialogHeader);
        contentLinearList = mView.findViewById(R.id.contentLinearList);
        mInput = mView.findViewById(R.id.dialogInput);
        mButton1 = mView.findViewById(R.id.dialogButton1);
        mButton2 = mView.findViewById(R.id.dialogButton2);
        NvEventQueueActivity.fixEditTextForAndroidXiaomi(mInput);
        // The field is filled by the on-screen keyboard in dialog mode, through setDialogEditText.
        mInput.setOnClickListener(v -> NvEventQueueActivity.keyboardManager.showKeyBoard(true, mStyle == STYLE_PASSWORD, true));
        mButton1.setOnClickListener(v -> respond(1));
        mButton2.setOnClickListener(v -> respond(0));
    }

    /** Shows an engine dialog, replacing the one on screen. A blank button2 is hidden. */
    public void show(int dialogId, int style, String caption, String text, String button1, String button2) {
        UiThread.assertUi("DialogWindow.show");
        mDialogId = dialogId;
        mStyle = style;
        // On the UI thread showView builds the view at once, or keeps the one on screen.
        showView();
        boolean list = style == STYLE_LIST || style == STYLE_TABLIST || style == STYLE_TABLIST_HEADERS;
        boolean input = style == STYLE_INPUT || style == STYLE_PASSWORD;
        mCaption.setText(caption);
        mText.setText(list ? "" : text);
        mText.setVisibility(list ? View.GONE : View.VISIBLE);
        mInput.setText("");
        mInput.setInputType(style == STYLE_PASSWORD
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        mInput.setVisibility(input ? View.VISIBLE : View.GONE);
        fillItems(list ? text : "", style);
        mButton1.setText(button1);
        mButton2.setText(button2);
        mButton2.setVisibility(button2 == null || button2.isEmpty() ? View.GONE : View.VISIBLE);
        NvEventQueueActivity.bindManager.setSuppressedByDialog(true);
    }

    /** Input from the on-screen keyboard. */
    public void setDialogEditText(String text) {
        mInput.setText(text);
    }

    private void fillItems(String text, int style) {
        contentLinearList.removeAllViews();
        mHeader.removeAllViews();
        selectedItem = 0;
        String[] lines = text.isEmpty() ? new String[0] : text.split("\n");
        boolean table = style == STYLE_TABLIST || style == STYLE_TABLIST_HEADERS;
        int first = style == STYLE_TABLIST_HEADERS && lines.length > 0 ? 1 : 0;
        mHeader.setVisibility(first == 1 ? View.VISIBLE : View.GONE);
        if (first == 1) {
            for (String title : lines[0].split("\t")) {
                TextView cell = cell(title, -1);
                cell.setTextColor(0xFFFFC94A);
                mHeader.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }
        String[][] items = new String[lines.length - first][];
        int columns = 1;
        for (int i = 0; i < items.length; i++) {
            items[i] = table ? lines[i + first].split("\t") : new String[]{lines[i + first]};
            columns = Math.max(columns, items[i].length);
        }
        mItemText = new String[items.length];
        for (int c = 0; c < columns; c++) {
            LinearLayout column = new LinearLayout(mContext);
            column.setOrientation(LinearLayout.VERTICAL);
            contentLinearList.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            for (int i = 0; i < items.length; i++) {
                // Every column gets a cell for every item, blank where the row is short, so the
                // child index stays the item index.
                String value = c < items[i].length ? items[i][c] : "";
                if (c == 0) mItemText[i] = value;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = dp(2);
                column.addView(cell(value, i), lp);
            }
        }
    }

    /** A single-line cell; item >= 0 makes it a tinted, clickable cell of that item. */
    private TextView cell(String text, int item) {
        TextView cell = new TextView(mContext);
        cell.setText(text);
        cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END);
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        cell.setPadding(dp(10), dp(8), dp(10), dp(8));
        if (item >= 0) {
            cell.setBackgroundResource(R.drawable.game_dialog_cell);
            cell.setBackgroundTintList(ColorStateList.valueOf(item == selectedItem ? TINT_SELECTED : TINT_IDLE));
            cell.setOnClickListener(new DialogOnClickOnButtonList(this, item));
        }
        return cell;
    }

    /**
     * Sends dialog id, button (1 first, 0 second), item and text to the engine. The text is the
     * input field's, or the picked item's first cell for lists. The window closes first, so a
     * dialog the engine opens in answer stays up.
     */
    private void respond(int button) {
        String input = mInput.getVisibility() == View.VISIBLE ? mInput.getText().toString()
                : selectedItem < mItemText.length ? mItemText[selectedItem] : "";
        int item = selectedItem;
        if (NvEventQueueActivity.keyboardManager.IsShowing()) {
            NvEventQueueActivity.keyboardManager.showKeyBoard(false, false, false);
        }
        hideView();
        NvEventQueueActivity.bindManager.setSuppressedByDialog(false);
        NvEventQueueActivity.sendDialogResponse(mDialogId, button, item, input);
    }

    private int dp(float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mContext.getResources().getDisplayMetrics());
    }
}
