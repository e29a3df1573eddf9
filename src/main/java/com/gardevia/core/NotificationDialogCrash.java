/*
 * Builds a one-button alert dialog telling the user, in Russian, that files needed to start the
 * game are missing. It asks them to open Settings, tap the reinstall button and keep the game in
 * the foreground while it reinstalls. The only button opens SettingsActivity using the fragment's
 * hosting activity as the context.
 */
package com.gardevia.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.gardevia.game.activity.SettingsActivity;

public class NotificationDialogCrash extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity supplies the builder's context, which is present while
        // onCreateDialog runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(
                        "У вас отсутствуют файлы для запуска игры.\n" +
                        "Зайдите в раздел 'Настройки' и нажмите кнопку 'Переустановить игру'.\n" +
                        "Во время переустановки не сворачивайте игру.")

                .setPositiveButton("Перейти в настройки",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // getActivity() is called again at click time, so the click relies on
                            // the fragment still being attached.
                            startActivity(new Intent(getActivity(), SettingsActivity.class));
                        }
                    });
        return builder.create();
    }
}
