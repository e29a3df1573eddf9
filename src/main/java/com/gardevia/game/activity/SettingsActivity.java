/*
 * Runs the launcher settings screen. It edits the nickname and graphics level kept in
 * SAMP/settings.ini under the app's external files directory, and offers reinstall, support and
 * log-upload actions. onCreate loads the ini once into mSettingsFile, and every later read and
 * write goes through that object. If loading throws, the field stays null and the nickname is not
 * saved, while writeGraphicsLevel creates the file itself. Leaving by the back button or the
 * hardware back key goes through back(), which validates the nickname and blocks navigation while
 * it is invalid.
 */
package com.gardevia.game.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnozo.devtech.NvEventQueueActivity;
import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.network.LogUploader;
import com.gardevia.game.utils.NickName;
import com.gardevia.game.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.ini4j.Ini;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Parsed settings.ini. It is null until onCreate loads it and stays null if that load throws,
     * unless writeGraphicsLevel later creates and assigns it.
     */
    private Ini mSettingsFile = null;
    private EditText mNickName = null;
    private RadioGroup mGraphicsGroup = null;
    /**
     * The "PREFERENCE" store. In this class only updateRBs writes to it.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Publishes this activity as the shared current context, which the warning toast and the
        // preference lookup below read.
        Config.currentContext = this;

        Button backBtn = findViewById(R.id.brp_launcher_settings_back);
        mNickName = findViewById(R.id.brp_launcher_settings_nick);

        try {
            mSettingsFile = new Ini(new File(getExternalFilesDir(null).getAbsolutePath() + "/SAMP/settings.ini"));
            // The field shows NickName.display of the stored name, while the file keeps the
            // normalized form written on save.
            mNickName.setText(NickName.display(mSettingsFile.get("client", "name")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = getSharedPreferences("ussr_auth", MODE_PRIVATE);
        String authNick = prefs.getString("nick", "");
        // A non-empty nick in the "ussr_auth" store overrides the ini name and locks the field
        // against editing.
        if (!authNick.isEmpty()) {
            mNickName.setText(NickName.display(authNick));
            mNickName.setEnabled(false);
            mNickName.setFocusable(false);
        }

        mPreferences = Config.currentContext.getSharedPreferences("PREFERENCE", MODE_PRIVATE);

        mGraphicsGroup = findViewById(R.id.rg_launcher_graphics);
        if (mGraphicsGroup != null) {
            int level = readGraphicsLevel();
            int checkedId;
            // 0 checks low, 2 or more checks high, and every other value, 1 included, checks
            // medium.
            if (level == 0) {
                checkedId = R.id.rb_launcher_graphics_low;
            } else if (level >= 2) {
                checkedId = R.id.rb_launcher_graphics_high;
            } else {
                checkedId = R.id.rb_launcher_graphics_medium;
            }
            // The saved level is checked before the listener is attached, so restoring it neither
            // rewrites the file nor shows the saved toast.
            mGraphicsGroup.check(checkedId);
            mGraphicsGroup.setOnCheckedChangeListener((RadioGroup group, int id) -> {
                // Maps the chosen button back to 0, 2 or 1, the same scale readGraphicsLevel
                // returns.
                writeGraphicsLevel(id == R.id.rb_launcher_graphics_low ? 0
                        : id == R.id.rb_launcher_graphics_high ? 2 : 1);
            });
        }

        ImageButton reinstallingBtn = findViewById(R.id.launcher_reinstalling);
        reinstallingBtn.setOnClickListener((View view) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Переустановка игры");
            builder.setMessage("Вы действительно хотите переустановить игру?");
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The shared load type is set to GAME before LoadActivity is started, so it is
                    // already in place when that screen opens.
                    Config.loadType = Config.eLoadType.GAME;

                    Utils.changeActivity(new LoadActivity());
                }
            });

            builder.setNegativeButton("Нет", null);

            AlertDialog dialog = builder.create();
            // The buttons are styled in the show listener because getButton only returns them once
            // the dialog has been shown.
            dialog.setOnShowListener((dialogInterface) -> {
                Button btnPositive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextColor(getResources().getColor(android.R.color.white));
                btnPositive.setTypeface(Typeface.DEFAULT_BOLD);

                btnPositive.invalidate();

                Button btnNegative = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextColor(getResources().getColor(android.R.color.white));
                btnNegative.setTypeface(Typeface.DEFAULT_BOLD);

                btnNegative.invalidate();
            });

            dialog.show();

        });

        ImageButton healthBtn = findViewById(R.id.launcher_health_game);
        healthBtn.setOnClickListener((View view) -> {
            Toasty.warning(Config.currentContext, "В разработке...").show();
        });
        Button support = findViewById(R.id.launcher_support_game);
        // A blank support URL resource hides the button. The listener below is still attached but
        // cannot be reached while the button is gone.
        if (getString(R.string.config_url_support).trim().isEmpty()) {
            support.setVisibility(View.GONE);
        }
        support.setOnClickListener((View view) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_url_support)));
            startActivity(intent);
        });

        Button logsBtn = findViewById(R.id.launcher_send_logs);
        logsBtn.setOnClickListener((View view) -> {
            // The upload reports a message through the callback. runOnUiThread puts the toast on
            // the main thread, whichever thread calls back.
            LogUploader.uploadAsync(this, true, message -> runOnUiThread(() -> {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }));
        });

        mNickName.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            // Only the Done and Next actions save. The text is normalized, then validated, and a
            // non-null message from validate rejects it without writing anything.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                Editable nick = mNickName.getText();
                if (nick != null && mSettingsFile != null) {
                    String normalized = NickName.normalize(nick.toString());
                    String err = NickName.validate(normalized);
                    if (err != null) {
                        Toasty.warning(this, err).show();
                        return false;
                    }
                    // The field is redrawn in display form, while the normalized name is what goes
                    // into client.name on disk.
                    mNickName.setText(NickName.display(normalized));
                    try {
                        mSettingsFile.put("client", "name", normalized);
                        mSettingsFile.store();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returning false in every case leaves the keyboard action to its default handling.
            return false;
        });

        backBtn.setOnClickListener(view -> {
            back();
        });
    }

    /** 0 = низкая, 1 = средняя, 2 = высокая. */
    private int readGraphicsLevel() {
        // Returns debug.graphics when its trimmed text parses to 0, 1 or 2, so " 2 " gives 2. A
        // missing key, an out-of-range "3" or unparsable text all fall back to
        // NvEventQueueActivity.defaultGraphicsLevel.
        try {
            if (mSettingsFile != null) {
                String v = mSettingsFile.get("debug", "graphics");
                if (v != null) {
                    int n = Integer.parseInt(v.trim());
                    if (n >= 0 && n <= 2) return n;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return NvEventQueueActivity.defaultGraphicsLevel(this);
    }

    /**
     * Saves the level to debug.graphics. With no ini loaded, it first creates the SAMP directory
     * and an empty settings.ini, so the setting can be saved even without an existing file. An
     * IOException shows an error toast in place of the confirmation.
     */
    private void writeGraphicsLevel(int v) {
        try {
            if (mSettingsFile == null) {
                File f = new File(getExternalFilesDir(null).getAbsolutePath() + "/SAMP/settings.ini");
                File directory = f.getParentFile();
                if (directory != null && !directory.exists()) directory.mkdirs();
                if (!f.exists()) f.createNewFile();
                mSettingsFile = new Ini(f);
            }
            mSettingsFile.put("debug", "graphics", v);
            mSettingsFile.store();
            Toasty.success(this, "Графика: " + (v == 0 ? "низкая" : v == 2 ? "высокая" : "средняя")
                    + ". Применится при следующем запуске игры").show();
        } catch (IOException e) {
            e.printStackTrace();
            Toasty.error(this, "Не удалось сохранить настройку графики").show();
        }
    }

    /**
     * An invalid name shows its error and keeps the user here. Otherwise the name is saved if the
     * ini is loaded and the screen switches to MainActivity; a failed store is only printed and
     * navigation still happens.
     */
    private void back() {
        String normalized = NickName.normalize(mNickName.getText().toString());
        String err = NickName.validate(normalized);
        if (err != null) {
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        }
        if (mSettingsFile != null) {
            try {
                mSettingsFile.put("client", "name", normalized);
                mSettingsFile.store();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
    }

    /**
     * Swaps which file sits at gta_sa.set and records the choice as a boolean under key. Checked:
     * gta_sa.set moves to gta_sa_def.set and gta_fps.set moves in. Unchecked: gta_sa.set moves to
     * gta_fps.set and gta_sa_def.set moves back. Each move out runs before the move in, since the
     * second move targets the gta_sa.set path. Move failures are only printed, so the flag is
     * written either way.
     */
    private void updateRBs(RadioButton trueRB, RadioButton falseRB, String key) {
        if (trueRB.isChecked()) {
            trueRB.setTextColor(getResources().getColor(R.color.white));
            falseRB.setTextColor(getResources().getColor(R.color.settings_off));
            falseRB.setChecked(false);
            File currentFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa.set");
            String toPath = currentFile.getAbsolutePath().replace(currentFile.getName(), "") + "/gta_sa_def.set";
            File toFile = new File(toPath);
            try {
                FileUtils.moveFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa.set"), toFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            File oldFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_fps.set");
            String newPath = oldFile.getAbsolutePath().replace(oldFile.getName(), "") + "/gta_sa.set";
            File newFile = new File(newPath);
            try {
                FileUtils.moveFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_fps.set"), newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mPreferences.edit().putBoolean(key, true).apply();
        } else {
            trueRB.setTextColor(getResources().getColor(R.color.settings_off));
            falseRB.setTextColor(getResources().getColor(R.color.white));
            falseRB.setChecked(true);
            File currentFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa.set");
            String toPath = currentFile.getAbsolutePath().replace(currentFile.getName(), "") + "/gta_fps.set";
            File toFile = new File(toPath);
            try {
                FileUtils.moveFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa.set"), toFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            File oldFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa_def.set");
            String newPath = oldFile.getAbsolutePath().replace(oldFile.getName(), "") + "/gta_sa.set";
            File newFile = new File(newPath);
            try {
                FileUtils.moveFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/gta_sa_def.set"), newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mPreferences.edit().putBoolean(key, false).apply();
        }

    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the same validate-and-save path as the back button, and super is not
        // called, so the activity is not simply finished.
        back();
    }
}
