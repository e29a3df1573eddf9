package com.jalnozo.utils;

import com.gardevia.core.R;

/** Player menu icons by the id the engine sends: {id, name, drawable}. Row 0 is the default icon. */
public class MenuIconItem {
    public static Object[][] menuList = {
            {0, "default", R.drawable.game_icon_default},
            {1, "stats", R.drawable.game_icon_stats},
            {2, "report", R.drawable.game_icon_report},
            {3, "settings", R.drawable.game_icon_settings},
            {4, "donate", R.drawable.game_icon_donate},
            {5, "car", R.drawable.game_icon_car},
    };
}
