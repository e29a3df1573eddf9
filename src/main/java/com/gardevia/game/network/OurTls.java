/*
 * Builds one SSLContext, kept in a static field, whose trust manager first asks the platform's
 * default X509 trust manager and falls back to a keystore holding only the certificate read from
 * R.raw.ussr_logs_ca when that rejects a server chain. install() makes the context's socket
 * factory the process-wide default for HttpsURLConnection, so later connections need no setup.
 * firstX509 supplies both trust managers, once for the system store and once for the in-memory
 * store.
 */
package com.gardevia.game.network;

import android.content.Context;
import android.util.Log;

import com.gardevia.game.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS-контекст, который доверяет системным УЦ, а при их отказе —
 * встроенному корневому сертификату из R.raw.ussr_logs_ca.
 */
public final class OurTls {

    private static final String TAG = "OurTls";

    private static volatile SSLContext sContext;

    private OurTls() {
    }

    /** Ставит контекст по умолчанию для HttpsURLConnection. */
    public static void install(Context context) {
        // Any failure, such as a missing or unparsable raw certificate, is logged and swallowed,
        // and the previous default socket factory stays in place.
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(
                sslContext(context).getSocketFactory());
        } catch (Throwable t) {
            Log.e(TAG, "install failed", t);
        }
    }

    public static synchronized SSLContext sslContext(Context context) throws Exception {
        // A build that throws leaves sContext null, so the next call starts again from scratch.
        if (sContext != null) return sContext;

        // Passing null makes the factory use the platform's default CA store.
        X509TrustManager system = firstX509(null);

        CertificateFactory f = CertificateFactory.getInstance("X.509");
        X509Certificate ussr;
        try (InputStream in = (context.getApplicationContext() != null
                ? context.getApplicationContext() : context)
                .getResources().openRawResource(R.raw.ussr_logs_ca)) {
            ussr = (X509Certificate) f.generateCertificate(in);
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null streams creates an empty keystore, so the raw certificate becomes its
        // only trusted entry.
        ks.load(null, null);
        ks.setCertificateEntry("ussr_logs", ussr);
        X509TrustManager custom = firstX509(ks);

        X509TrustManager combined = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    custom.checkServerTrusted(chain, authType);
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] a = system.getAcceptedIssuers();
                X509Certificate[] b = custom.getAcceptedIssuers();
                // With 150 system issuers and 1 embedded, the result has 151 entries: system ones
                // at 0..149 and the embedded one at 150.
                X509Certificate[] all = new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, all, 0, a.length);
                System.arraycopy(b, 0, all, a.length, b.length);
                return all;
            }
        };

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{combined}, null);
        sContext = ctx;
        return ctx;
    }

    private static X509TrustManager firstX509(KeyStore store) throws Exception {
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
