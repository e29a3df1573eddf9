package com.gardevia.game.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Промежуточная активити для возврата в приложение извне.
 *
 * Если приложение ещё не запущено (эта активити — корень задачи), стартует
 * SplashActivity в новой задаче. В любом случае сразу закрывается.
 */
public class AuthReturnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Запускаем splash только если приложение ещё не запущено.
        if (isTaskRoot()) {
            Intent splash = new Intent(this, SplashActivity.class);
            splash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splash);
        }
        finish();
    }
}
