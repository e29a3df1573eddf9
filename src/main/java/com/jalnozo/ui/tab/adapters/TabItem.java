package com.jalnozo.ui.tab.adapters;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.gardevia.core.R;

/** One player row of the tab menu. Admins get their own nickname colour. */
public class TabItem {
    private final Integer mId;
    private final String mNickname;
    private final int mLevel;
    private final int mPing;
    private final int mColor;

    public TabItem(Context context, Integer id, String nickname, int level, int ping, int is_admin) {
        mId = id;
        mNickname = nickname;
        mLevel = level;
        mPing = ping;
        mColor = ContextCompat.getColor(context, is_admin != 0 ? R.color.game_tab_admin : R.color.game_tab_player);
    }

    public Integer getId() {
        return mId;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getPing() {
        return mPing;
    }

    /** Nickname colour: R.color.game_tab_admin for admins, game_tab_player otherwise. */
    public int getColor() {
        return mColor;
    }
}
