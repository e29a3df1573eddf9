/*
 * Starts the app. It kicks off a log upload and asks for notification permission on Android 13 and
 * later. When online, it adds a 1x1 GLSurfaceView, whose purpose is to obtain a GL context. On the
 * GL thread, onSurfaceCreated stores the GPU family in Config.graphicsRenderer. It then either
 * sends a first run to PreLoadActivity or sets Config.isStart, and in both cases constructs
 * HTTPRequests.
 */
package com.gardevia.game.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.network.HTTPRequests;
import com.gardevia.game.network.LogUploader;
import com.gardevia.game.utils.ErrorCodes;
import com.gardevia.game.utils.Utils;

import es.dmoral.toasty.Toasty;

import java.util.Formatter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity implements GLSurfaceView.Renderer {

    private static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Config.currentContext = this;

        LogUploader.uploadAsync(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {

                // initGL is not called on this path; it runs from onRequestPermissionsResult once
                // the user answers.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS
                );
            } else {

                initGL();
            }
        } else {

            initGL();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // initGL runs whatever the grant result, so refusing notifications does not stop startup.
        if (requestCode == MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS) {

            initGL();
        }
    }

    private void initGL() {
        // Offline, no surface is added, so onSurfaceCreated never runs and startup ends at the
        // toast.
        if (Utils.isOnline()) {
            ConstraintLayout root = findViewById(R.id.root);
            GLSurfaceView glSurfaceView = new GLSurfaceView(this);
            glSurfaceView.setRenderer(this);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(1, 1);
            glSurfaceView.setLayoutParams(params);
            root.addView(glSurfaceView);
        } else {
            Toasty.error(getApplicationContext(),
                    "Отсутствует интернет!\n" +
                            "Проверьте подключение к сети."
            ).show();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        gl10.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);

        // The name is lowercased and its whitespace removed, so "Mali G57 MC2" becomes
        // "malig57mc2". Tegra is grouped under "adreno".
        String renderer = gl10.glGetString(GL10.GL_RENDERER).toLowerCase().replaceAll("\\s+", "");

        // Checked in order: adreno or tegra, then mali, then powervr. For example, "Adreno (TM)
        // 640" becomes "adreno(tm)640" and gives "adreno". Any other name leaves graphicsRenderer
        // unchanged and posts an error toast to the UI thread, since this runs on the GL thread,
        // and startup continues.
        if (renderer.contains("adreno") || renderer.contains("tegra"))
            Config.graphicsRenderer = "adreno";
        else if (renderer.contains("mali"))
            Config.graphicsRenderer = "mali";
        else if (renderer.contains("powervr"))
            Config.graphicsRenderer = "powervr";
        else
            runOnUiThread(() -> Toasty.error( getApplicationContext(),
                    new Formatter().format("Произошла ошибка #%d.\nПерезапустите лаунчер!", ErrorCodes.VIDEO_CHIP_READ_ERROR).toString(),
                    Toast.LENGTH_LONG
            ).show());


        SharedPreferences prefs = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        // A missing flag counts as a first run. It is cleared before switching, so later launches
        // take the else branch.
        boolean isFirstRun = prefs.getBoolean("isFirstRun", true);

        if (isFirstRun) {
            prefs.edit().putBoolean("isFirstRun", false).apply();
            runOnUiThread(() -> Utils.changeActivity(new PreLoadActivity()));
        } else {
            Config.isStart = true;
        }

        // Reached on both branches, after the first-run decision.
        new HTTPRequests();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Clears each frame to the gray set in onSurfaceCreated.
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void onBackPressed() {
        // Back is only logged and super is not called, so back does not leave the splash.
        Log.i("SplashActivity", "onBackPressed");
    }
}
