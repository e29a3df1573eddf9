/*
 * Fetches a URL with a plain GET and returns the whole response body as a string, or null if
 * anything fails. It waits up to 8 seconds to connect and 15 seconds per read, and the finally
 * block disconnects any connection that was opened.
 */
package com.gardevia.game.network;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionServer {

    public static String getJSON(String url) {
        HttpURLConnection httpURLConnection = null;
        BufferedReader reader = null;
        try {
            URL apiUrl = new URL(url);
            httpURLConnection = (HttpURLConnection) apiUrl.openConnection();

            httpURLConnection.setRequestProperty("User-Agent", "Sueto-87");

            // Set timeouts, so the connection doesn't hang forever in case of a
            // connection failure
            httpURLConnection.setConnectTimeout(8000); // 8 seconds
            httpURLConnection.setReadTimeout(15000); // 15 seconds

            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();
            InputStream inputStream = httpURLConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // readLine drops line breaks, so a multi-line body comes back joined: "a\nb" returns
            // "ab".
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } catch (Exception e) {
            // getInputStream throws for 4xx and 5xx statuses, so error responses also return null
            // rather than their body.
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
