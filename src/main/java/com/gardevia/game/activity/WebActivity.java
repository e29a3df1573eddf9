/*
 * Shows a web page in a WebView with JavaScript and DOM storage enabled, keeping links inside the
 * view. Other screens set the static sUrl and optional sTitle before opening it. onCreate takes
 * both once and clears them. Without a URL, it loads the donate URL from resources, or returns to
 * MainActivity when that is blank.
 */
package com.gardevia.game.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevia.game.Config;
import com.gardevia.game.R;
import com.gardevia.game.utils.Utils;

public class WebActivity extends AppCompatActivity {

    /**
     * Ссылка для показа в WebActivity. Убирается после открытия (single-shot).
     * null = показать donate_url с конфига.
     */
    public static String sUrl;
    /** Заголовок для шапки (опционально). */
    public static String sTitle;

    private WebView mWebView;

    /**
     * Both overloads load the requested URL into the same view and return true, so navigation
     * stays in this WebView. The String overload serves releases before Android N.
     */
    private static class MyWebViewClient extends WebViewClient {

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());

            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);

            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Config.currentContext = this;

        ImageButton backButton = findViewById(R.id.brp_launcher_web_back);
        mWebView = findViewById(R.id.brp_launcher_web_web_view);

        backButton.setOnClickListener(view -> {
            runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
        });

        try {
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebViewClient(new MyWebViewClient());

            // Если открывают внешнюю ссылку через sUrl — берём её (single-shot) и
            // подменяем заголовок если задан sTitle. Иначе — дефолтная donate_url.
            String url = sUrl;
            String title = sTitle;
            sUrl = null;
            sTitle = null;

            // The title is replaced only when both the header view and sTitle exist; otherwise the
            // layout's own title stays.
            if (url != null) {
                TextView titleTv = findViewById(R.id.brp_launcher_web_title);
                if (titleTv != null && title != null) titleTv.setText(title);
                // A custom URL gets a fixed background color set before loading starts.
                mWebView.setBackgroundColor(0xFF1A0B10);
                mWebView.loadUrl(url);
            } else {
                String donateUrl = getString(R.string.config_url_donate).trim();
                if (donateUrl.isEmpty()) {
                    // A blank donate URL sends the user straight back to MainActivity without
                    // loading anything.
                    Utils.changeActivity(new MainActivity());
                } else {
                    mWebView.loadUrl(donateUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves for MainActivity only when none
        // is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            runOnUiThread(() -> Utils.changeActivity(new MainActivity()));
        }
    }
}
