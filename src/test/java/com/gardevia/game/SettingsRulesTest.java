/*
 * Checks SettingsActivity against the nick rules and against the graphics level kept in
 * SAMP/settings.ini. The nick test expects an invalid name to block both back and Done and to
 * leave the stored name unchanged, and a valid name to be shown with a space and stored with an
 * underscore. The graphics test expects the radio group to follow the ini value, to write it on a
 * click and to fall back to low when the file or a usable value is missing.
 */
package com.gardevia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.gardevia.game.activity.SettingsActivity;

import org.junit.Test;

/** Rules of SettingsActivity: nick validation on back and Done, graphics level read and write. */
public class SettingsRulesTest extends LauncherTestBase {

    /**
     * Returns the id of the checked button in the graphics group, or -1 when none is checked.
     */
    private int checked(SettingsActivity s) {
        return ((RadioGroup) s.findViewById(R.id.rg_launcher_graphics)).getCheckedRadioButtonId();
    }

    @Test
    public void invalidNickBlocksBackDoneSavesNormalized() throws Exception {
        // The ini starts with a valid name, so the asserts below can show that it stays while the
        // field holds an invalid one.
        write("SAMP/settings.ini", "[client]\nname=Ivan_Petrov\n");
        SettingsActivity s = open(SettingsActivity.class, new Intent());
        EditText nick = s.findViewById(R.id.brp_launcher_settings_nick);
        nick.setText("Ivan");
        // A one-word nick must raise the two-words toast and keep the activity open.
        s.onBackPressed();
        assertTrue(toast(), toast().startsWith("Ник — это имя и фамилия"));
        assertFalse(s.isFinishing());
        assertEquals("Ivan_Petrov", ini("SAMP/settings.ini").get("client", "name"));
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ivan_Petrov", ini("SAMP/settings.ini").get("client", "name"));
        // Lower-case words with a space: Done must capitalize them, show "Sergey Volkov" and save
        // "Sergey_Volkov".
        nick.setText("sergey volkov");
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Sergey Volkov", nick.getText().toString());
        assertEquals("Sergey_Volkov", ini("SAMP/settings.ini").get("client", "name"));
        // Neither back nor Done may start another activity.
        nothingStarted();
    }

    @Test
    public void graphicsWithoutIniCreatesItOutOfRangeFallsBack() throws Exception {
        SettingsActivity s = open(SettingsActivity.class, new Intent());
        assertEquals(R.id.rb_launcher_graphics_low, checked(s)); // no ini: the device's memory decides (0 here)
        s.findViewById(R.id.rb_launcher_graphics_medium).performClick();
        // Medium is stored as 1 under [debug] graphics, which also creates the ini that did not
        // exist.
        assertEquals("1", ini("SAMP/settings.ini").get("debug", "graphics"));
        assertEquals("Графика: средняя. Применится при следующем запуске игры", toast());
        assertEquals(R.id.rb_launcher_graphics_medium, checked(open(SettingsActivity.class, new Intent())));
        write("SAMP/settings.ini", "[debug]\ngraphics=7\n");
        // 7 is not one of the offered levels, so the group falls back to low.
        assertEquals(R.id.rb_launcher_graphics_low, checked(open(SettingsActivity.class, new Intent())));
    }
}
