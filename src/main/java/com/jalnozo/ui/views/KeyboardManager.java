/*
 * Builds and drives an on-screen keyboard whose keys are views inside the activity's layout, and
 * types into the EditText found by id contentText. The constructor wires the fixed buttons, draws
 * the English layout and hides the keyboard. Key presses go through addInputText, which writes at
 * the cursor. Enter either hands the text to the dialog window or records it in a newest-first
 * history and passes it to the activity as an InputListener. The shift and language buttons
 * rebuild the letter rows through drawKeyboard. Pastes pass through a windows-1251 filter and a
 * length cap before they are inserted.
 */
package com.jalnozo.ui.views;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalnozo.devtech.NvEventQueueActivity;
import com.jalnozo.utils.UiThread;
import com.gardevia.core.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

public class KeyboardManager {
    /**
     * Length caps that only pasteFromClipboard applies: 127 characters while a dialog is open, 128
     * for chat; typed keys are not capped here.
     */
    private final int MAX_DIALOG_INPUT = 127;
    private final int MAX_CHAT_INPUT = 128;
    /**
     * Menu item id for the custom paste entry; onActionItemClicked uses it to tell this entry
     * apart from the system items left in the menu.
     */
    private final static int MENU_ITEM_PASTE = 30035;
    private LinearLayout mInputLayout = null;

    private Activity mContext = null;
    private boolean mIsShowing = false;
    private String mSavedInput = null;

    /**
     * One row of strings per layout, indexed by the KEYBOARD_LANG_TYPE values; each string is one
     * key row, top to bottom, one key per char.
     */
    private String[][] charArray = {{"qwertyuiop","asdfghjkl","zxcvbnm",},
            {"йцукенгшщзх","фывапролджэ","ячсмитьбю"},
            {"1234567890","@#$%\"*()-_", ".:;+=<>[]"}};
    /**
     * These values double as the first index into charArray, so their order must match its rows.
     */
    private int KEYBOARD_LANG_TYPE_ENG = 0;
    private int KEYBOARD_LANG_TYPE_RUS = 1;
    private int KEYBOARD_LANG_TYPE_NUM = 2;
    /**
     * Holds the index of the layout the language button will draw next, which is the shown layout
     * plus one, wrapping from 2 to 0; while English is shown it is 1.
     */
    private int selectTypelang = 0;

    /**
     * Set only when the keyboard is shown; it picks the EditText input type, and onTouch skips its
     * highlight while it is true.
     */
    private boolean mPasswordMode = false;
    private boolean mIsDialog = false;
    private boolean mShiftMode = false;

    /**
     * The history list is kept newest first and holds at most mMaxHistory entries.
     */
    private final int mMaxHistory = 20;
    private ArrayList<String> mInputHistory = null;
    /**
     * 1-based position of the history entry now shown; 0 means no entry is shown.
     */
    private int mCurrentHistoryMessage = 0;
    public EditText keyboardTextInput;

    private ConstraintLayout keyboardStandard;

    private LinearLayout symbolLineUp;
    private LinearLayout symbolLineMiddle;
    private LinearLayout symbolLineDown;



    /**
     * The Activity passed to the constructor must implement this, because OnInputEnd casts
     * mContext to it for every chat submission.
     */
    public interface InputListener
    {
        void OnInputEnd(String input);

    }

    public boolean IsShowing() {return mIsShowing;}

    /**
     * Every view is looked up by id in the given activity, so its layout must already be set
     * before this runs.
     */
    public KeyboardManager(Activity context){
        mContext = context;
        keyboardStandard = context.findViewById(R.id.keyboardStandard);

        symbolLineUp = mContext.findViewById(R.id.sysmbolLineUp);
        symbolLineMiddle = mContext.findViewById(R.id.sysmbolLineMiddle);
        symbolLineDown = mContext.findViewById(R.id.sysmbolLineDown);

        Button buttonSymbolSlash = mContext.findViewById(R.id.contentButtonSymbolSpec1);
        Button buttonSymbolComma = mContext.findViewById(R.id.contentButtonSymbolSpec2);
        Button buttonSymbolLang = mContext.findViewById(R.id.contentButtonSymbolSpecLang);
        Button buttonSymbolQuestion = mContext.findViewById(R.id.contentButtonSymbolSpec3);
        Button buttonSymbolAttention = mContext.findViewById(R.id.contentButtonSymbolSpec4);

        Button buttonHistoryUp = mContext.findViewById(R.id.contentHistoryUp);
        Button buttonHistoryDown = mContext.findViewById(R.id.contentHistoryDown);

        KeyboardButtonEnterView buttonSymbolEnter = mContext.findViewById(R.id.contentButtonSymbolEnter);
        KeyboardButtonSpaceView buttonSymbolSpace = mContext.findViewById(R.id.contentButtonSymbolSpace);

        mInputLayout = mContext.findViewById(R.id.keyboardInputLine);
        keyboardTextInput = mContext.findViewById(R.id.contentText);
        NvEventQueueActivity.fixEditTextForAndroidXiaomi(keyboardTextInput);

        mInputHistory = new ArrayList<String>();
        keyboardTextInput.setFocusable(true);
        keyboardTextInput.setFocusableInTouchMode(true);
        // Focus still reaches the field but the system soft keyboard is not opened for it, so
        // input comes only from these views.
        keyboardTextInput.setShowSoftInputOnFocus(false);

        // The shared onTouch only paints a press highlight and returns false, so the click
        // listeners set below still fire.
        buttonSymbolSlash.setOnTouchListener(this::onTouch);
        buttonSymbolComma.setOnTouchListener(this::onTouch);
        buttonSymbolLang.setOnTouchListener(this::onTouch);
        buttonSymbolQuestion.setOnTouchListener(this::onTouch);
        buttonSymbolAttention.setOnTouchListener(this::onTouch);
        buttonSymbolEnter.setOnTouchListener(this::onTouch);

        // The space key is redrawn through its own colour field rather than a background: red
        // while pressed, grey after release; invalidate forces the repaint.
        buttonSymbolSpace.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonSymbolSpace.myColor = Color.parseColor("#DE1212");
                    buttonSymbolSpace.invalidate();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    buttonSymbolSpace.myColor = 0xFF86888A;
                    buttonSymbolSpace.invalidate();
                }

                return false;
            }
        });
        // The field is cleared before branching, so when dialog mode hides the keyboard the text
        // saved by showKeyBoard is empty. In chat mode the keyboard stays visible.
        buttonSymbolEnter.setOnClickListener(v -> {
            String input = keyboardTextInput.getText().toString();
            keyboardTextInput.setText("");
            if (mIsDialog) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NvEventQueueActivity.dialogWindow.setDialogEditText(input);
                }
                showKeyBoard(false, false, false);
            } else {
                OnInputEnd(input);
            }
        });
        buttonSymbolSpace.setOnClickListener(v -> addInputText(" "));
        // Cycles English, Russian, numbers and back. For example, with selectTypelang 2 it draws
        // the number rows and sets 0, so the next press draws English again.
        buttonSymbolLang.setOnClickListener(v -> {
            Log.i("KeyboardStandartManager", "selectTypelang: "+ selectTypelang);
            if(selectTypelang==0) {
                drawKeyboard(KEYBOARD_LANG_TYPE_ENG);
                selectTypelang=1;
            }else if(selectTypelang==1){
                drawKeyboard(KEYBOARD_LANG_TYPE_RUS);
                selectTypelang=2;
            }else if(selectTypelang==2){
                drawKeyboard(KEYBOARD_LANG_TYPE_NUM);
                selectTypelang=0;
            }
        });
        buttonSymbolSlash.setOnClickListener(v -> addInputText("/"));
        buttonSymbolComma.setOnClickListener(v -> addInputText(","));
        buttonSymbolQuestion.setOnClickListener(v -> addInputText("?"));
        buttonSymbolAttention.setOnClickListener(v -> addInputText("!"));

        // The paste key uses the same filtered, length-capped insert as the long-press menu below.
        Button buttonSymbolPaste = mContext.findViewById(R.id.contentButtonSymbolPaste);
        buttonSymbolPaste.setOnTouchListener(this::onTouch);
        buttonSymbolPaste.setOnClickListener(v -> pasteFromClipboard());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, the system paste items are removed from the text menus and one
            // custom item is added, so every paste goes through pasteFromClipboard.
            ActionMode.Callback actionCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.removeItem(android.R.id.paste);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        menu.removeItem(android.R.id.pasteAsPlainText);
                    }

                    menu.add(0, MENU_ITEM_PASTE, 0, "Вставить");
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    if (item.getItemId() != MENU_ITEM_PASTE) {
                        return false;
                    }
                    pasteFromClipboard();
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            };

            keyboardTextInput.setCustomInsertionActionModeCallback(actionCallback);
            keyboardTextInput.setCustomSelectionActionModeCallback(actionCallback);
        }

        // The history buttons paint a red background while pressed and a dark one on release;
        // returning false lets their click listeners run.
        buttonHistoryUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    view.setBackgroundColor(Color.parseColor("#DE1212"));

                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    view.setBackgroundColor(Color.parseColor("#1b1b1b"));

                }
                return false;
            }
        });

        buttonHistoryDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {


                    view.setBackgroundColor(Color.parseColor("#DE1212"));


                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {


                    view.setBackgroundColor(Color.parseColor("#1b1b1b"));


                }
                return false;
            }
        });

        // mCurrentHistoryMessage is a 1-based position in the history; 0 means the empty input
        buttonHistoryUp.setOnClickListener(v -> {
            // The post-increment compares the old position with the list size and steps back if
            // the list is exhausted. With two entries at position 2, it becomes 3 and then 2
            // again, so the oldest entry stays shown. With an empty list, 0 becomes 1, returns to
            // 0, and the method exits before calling get.
            if (mCurrentHistoryMessage++ >= mInputHistory.size()) {
                mCurrentHistoryMessage--;
            }
            if (0 >= mCurrentHistoryMessage)
                return;

            keyboardTextInput.setText(mInputHistory.get(mCurrentHistoryMessage - 1));
            keyboardTextInput.setSelection(keyboardTextInput.getText().length());
        });
        // Moves toward newer entries and clamps at 0. Position 0 clears the field instead of
        // reading index -1.
        buttonHistoryDown.setOnClickListener(v -> {
            mCurrentHistoryMessage--;
            if (mCurrentHistoryMessage < 0) {
                mCurrentHistoryMessage = 0;
            }
            if (0 < mCurrentHistoryMessage) {
                keyboardTextInput.setText(mInputHistory.get(mCurrentHistoryMessage - 1));
                keyboardTextInput.setSelection(keyboardTextInput.getText().length());
            } else {
                keyboardTextInput.setText("");
            }
        });
        // Matches the language button's state to the English layout drawn next, so its first press
        // shows Russian.
        selectTypelang=1;
        drawKeyboard(KEYBOARD_LANG_TYPE_ENG);
        showKeyBoard(false,false,false);
    }

    /**
     * Pushes the input line up by setting its bottom margin to height pixels. The cast requires
     * the line's parent to be a ConstraintLayout.
     */
    public void onHeightChanged(int height) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mInputLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, height);
        mInputLayout.setLayoutParams(layoutParams);
    }

    /**
     * Showing sets the password and dialog flags and restores any text saved by the last hide.
     * Hiding saves the current text and removes the keyboard from layout. Both paths reset the
     * history position to 0.
     */
    public void showKeyBoard(boolean show, boolean bPassword,boolean dialogMode)
    {
        UiThread.assertUi("KeyboardManager.showKeyBoard");
        if (show) {
            mPasswordMode = bPassword;
            mIsDialog = dialogMode;

            if(mPasswordMode){
                        keyboardTextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }else{
                        keyboardTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            keyboardStandard.setVisibility(View.VISIBLE);
            keyboardTextInput.requestFocus();
            keyboardTextInput.setFocusable(true);
            keyboardTextInput.setFocusableInTouchMode(true);


            // The cursor is put at the end of the restored text so further keys append.
            if (mSavedInput != null) {
                keyboardTextInput.setText(mSavedInput);
                keyboardTextInput.setSelection(keyboardTextInput.getText().length());
            }
        } else {
            if (keyboardTextInput.getEditableText() != null) {
                mSavedInput = keyboardTextInput.getEditableText().toString();
            }
            keyboardStandard.setVisibility(View.GONE);
        }
        mIsShowing = show;
        mCurrentHistoryMessage = 0;
    }

    /**
     * Each call rebuilds all three rows from charArray, so keys pick up the current mShiftMode. An
     * unknown typeLang leaves the rows untouched. Every key has weight 1, and each weight sum
     * equals the key count of its row.
     */
    public void drawKeyboard(int typeLang) {
        if (typeLang == KEYBOARD_LANG_TYPE_ENG) {
            symbolLineUp.removeAllViews();
            symbolLineUp.setWeightSum(10);
            for (int i = 0; i < charArray[0][0].length(); i++) {
                symbolLineUp.addView(createSymbolButton(charArray[0][0].charAt(i)));
            }

            symbolLineMiddle.removeAllViews();
            symbolLineMiddle.setWeightSum(9);
            for (int i = 0; i < charArray[0][1].length(); i++) {
                symbolLineMiddle.addView(createSymbolButton(charArray[0][1].charAt(i)));
            }

            symbolLineDown.removeAllViews();
            symbolLineDown.setWeightSum(9);
            // The bottom English row holds shift, 7 letters and backspace: 9 keys, which matches
            // weight sum 9.
            symbolLineDown.addView(createKeyboardButtonShiftView());
            for (int i = 0; i < charArray[0][2].length(); i++) {
                symbolLineDown.addView(createSymbolButton(charArray[0][2].charAt(i)));
            }
            symbolLineDown.addView(createKeyboardButtonBackspaceView());
        }

        if (typeLang == KEYBOARD_LANG_TYPE_RUS) {
            symbolLineUp.removeAllViews();
            symbolLineUp.setWeightSum(11);
            for (int i = 0; i < charArray[1][0].length(); i++) {
                symbolLineUp.addView(createSymbolButton(charArray[1][0].charAt(i)));
            }

            symbolLineMiddle.removeAllViews();
            symbolLineMiddle.setWeightSum(11);
            for (int i = 0; i < charArray[1][1].length(); i++) {
                symbolLineMiddle.addView(createSymbolButton(charArray[1][1].charAt(i)));
            }

            symbolLineDown.removeAllViews();
            symbolLineDown.setWeightSum(11);
            // The bottom Russian row holds shift, 9 letters and backspace: 11 keys.
            symbolLineDown.addView(createKeyboardButtonShiftView());
            for (int i = 0; i < charArray[1][2].length(); i++) {
                symbolLineDown.addView(createSymbolButton(charArray[1][2].charAt(i)));
            }
            symbolLineDown.addView(createKeyboardButtonBackspaceView());
        }

        if (typeLang == KEYBOARD_LANG_TYPE_NUM) {
            symbolLineUp.removeAllViews();
            symbolLineUp.setWeightSum(10);
            for (int i = 0; i < charArray[2][0].length(); i++) {
                symbolLineUp.addView(createSymbolButton(charArray[2][0].charAt(i)));
            }

            symbolLineMiddle.removeAllViews();
            symbolLineMiddle.setWeightSum(10);
            for (int i = 0; i < charArray[2][1].length(); i++) {
                symbolLineMiddle.addView(createSymbolButton(charArray[2][1].charAt(i)));
            }

            // The number layout has no shift key: 9 symbols plus backspace give the 10 weights.
            symbolLineDown.removeAllViews();
            symbolLineDown.setWeightSum(10);
            for (int i = 0; i < charArray[2][2].length(); i++) {
                symbolLineDown.addView(createSymbolButton(charArray[2][2].charAt(i)));
            }
            symbolLineDown.addView(createKeyboardButtonBackspaceView());
        }
    }

    /**
     * The button shares its row's width equally through weight 1 and width 0.
     */
    public KeyboardButtonBackspaceView createKeyboardButtonBackspaceView(){

        KeyboardButtonBackspaceView keyboardButtonBackspaceView = new KeyboardButtonBackspaceView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,  ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.weight=1.0f;
        keyboardButtonBackspaceView.setLayoutParams(params);
        keyboardButtonBackspaceView.setOnTouchListener(this::onTouch);

        keyboardButtonBackspaceView.setOnClickListener(v -> {
            // Deletes the one character before the selection start, even when a range is selected.
            // With the cursor at 0 nothing happens. After setText the cursor is placed where the
            // deleted character was.
            int cursorSymbolPosition = keyboardTextInput.getSelectionStart();
            if (cursorSymbolPosition > 0) {
                Editable text = keyboardTextInput.getText();
                text.delete(cursorSymbolPosition - 1, cursorSymbolPosition);
                keyboardTextInput.setText(text.toString());
                keyboardTextInput.setSelection(cursorSymbolPosition - 1);
            }
        });

        return keyboardButtonBackspaceView;
    }

    /**
     * Shift exists only in the English and Russian layouts, so selectTypelang is 1 or 2 whenever
     * this is clicked.
     */
    public KeyboardButtonShiftView createKeyboardButtonShiftView(){

        KeyboardButtonShiftView keyboardButtonShiftView = new KeyboardButtonShiftView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,  ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.weight=1.0f;
        keyboardButtonShiftView.setLayoutParams(params);
        keyboardButtonShiftView.setOnTouchListener(this::onTouch);

        keyboardButtonShiftView.setOnClickListener(v -> {

            // Turning shift off first draws the layout at selectTypelang. Turning it on only sets
            // the flag. In both cases the branch below draws the shown layout again with the new
            // case.
            if(mShiftMode) {
                mShiftMode=false;
                drawKeyboard(selectTypelang);
            }else{
                mShiftMode=true;
            }

            // selectTypelang 1 means English is shown and 2 means Russian, so the layout one below
            // it is redrawn. This replaces the rows drawn in the branch above.
            if(selectTypelang==1) {
                drawKeyboard(KEYBOARD_LANG_TYPE_ENG);
            }else if(selectTypelang==2){
                drawKeyboard(KEYBOARD_LANG_TYPE_RUS);
            }
        });

        return keyboardButtonShiftView;
    }

    /**
     * Creates one letter key that takes an equal share of its row. Its case is fixed at creation
     * from mShiftMode, so changing the case needs a redraw.
     */
    public TextView createSymbolButton(char c){
        Log.i("KeyboardStandartManager", "symbold: "+ c);
        TextView textView = new TextView(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, 0
        );
        params.height= ViewGroup.LayoutParams.MATCH_PARENT;
        params.width=0;
        params.weight=1.0f;
        textView.setLayoutParams(params);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setAllCaps(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        textView.setGravity(Gravity.CENTER);
        // The click inserts the text on the key, so the typed case matches the case shown.
        if(mShiftMode) {
            textView.setText(String.valueOf(c).toUpperCase());
        }else{
            textView.setText(String.valueOf(c).toLowerCase());
        }

        textView.setOnTouchListener(this::onTouch);
        textView.setOnClickListener(v -> {
            addInputText(textView.getText().toString());
        });

        return textView;
    }

    /**
     * The shared press highlight turns the key red on down and clears it on up. In password mode
     * there is no highlight, but clicks still work because the method returns false.
     */
    public boolean onTouch(View view, MotionEvent motionEvent){

        if(mPasswordMode)return false;

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            view.setBackgroundColor(Color.parseColor("#DE1212"));

        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Log.i("KeyboardStandartManager", "ACTION_UP");
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return false;
    }

    /**
     * A selection index of -1 is clamped to 0 and the ends are ordered, so a backwards selection
     * is replaced too. With no selection, start equals end and the text is inserted at the cursor.
     */
    public void addInputText(String text){
        int start = Math.max(keyboardTextInput.getSelectionStart(), 0);
        int end = Math.max(keyboardTextInput.getSelectionEnd(), 0);
        keyboardTextInput.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Reads the first clipboard item and, after filtering, inserts as much of it as fits under the
     * active length cap. A missing clipboard, an empty clip or an exception leaves clipText null,
     * which filters to an empty string and returns without a change.
     */
    public void pasteFromClipboard() {
        CharSequence clipText = null;
        try {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0) != null) {
                clipText = clip.getItemAt(0).getText();
            }
        } catch (RuntimeException e) {
            Log.w("KeyboardStandartManager", "clipboard: " + e);
        }

        String paste = toGameText(clipText);
        Editable text = keyboardTextInput.getText();
        if (paste.isEmpty() || text == null) {
            return;
        }

        // Selection ends are clamped to 0 and to the text length, and ordered, so replace receives
        // a valid range.
        int selStart = Math.max(keyboardTextInput.getSelectionStart(), 0);
        int selEnd = Math.max(keyboardTextInput.getSelectionEnd(), 0);
        int start = Math.min(Math.min(selStart, selEnd), text.length());
        int end = Math.min(Math.max(selStart, selEnd), text.length());

        // The characters being replaced do not count against the cap. For example, in chat with
        // 120 characters and 5 selected, remain is 128 - 115 = 13, so a 20-character paste is cut
        // to 13 and the result is 128 long.
        int maxLength = mIsDialog ? MAX_DIALOG_INPUT : MAX_CHAT_INPUT;
        int remain = maxLength - (text.length() - (end - start));
        if (remain <= 0) {
            return;
        }

        if (paste.length() > remain) {
            paste = paste.substring(0, remain);
        }

        text.replace(start, end, paste);
        keyboardTextInput.setSelection(Math.min(start + paste.length(), text.length()));
    }

    // Keeps only characters encodable in windows-1251; line breaks and tabs become single spaces
    private static String toGameText(CharSequence source) {
        if (source == null) {
            return "";
        }

        // A new encoder is made on each call because CharsetEncoder instances keep state.
        CharsetEncoder encoder = Charset.forName("windows-1251").newEncoder();
        StringBuilder result = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // A run of line breaks and tabs collapses into one space, and nothing is added at the
            // start. For example, "a\r\nb" becomes "a b".
            if (c == '\n' || c == '\r' || c == '\t') {
                if (result.length() > 0 && result.charAt(result.length() - 1) != ' ') {
                    result.append(' ');
                }
                continue;
            }

            // Control characters, surrogate halves (emoji and other characters outside the BMP)
            // and any character windows-1251 cannot encode are dropped.
            if (Character.isISOControl(c) || Character.isSurrogate(c) || !encoder.canEncode(c)) {
                continue;
            }

            result.append(c);
        }
        // trim removes the space a trailing line break may have left.
        return result.toString().trim();
    }

    /**
     * Stores the submitted text and forwards it to the activity through InputListener. Empty and
     * duplicate inputs are stored too. Once 20 entries exist, the oldest (last) one is removed
     * before the new one goes in at index 0.
     */
    private void OnInputEnd(String input)
    {
        if(mInputHistory.size() >= mMaxHistory)
        {
            mInputHistory.remove(mInputHistory.size() - 1);
        }
        mInputHistory.add(0, input);
        ((InputListener)mContext).OnInputEnd(input);
    }

    public void addView(Activity active) {

    }
}
