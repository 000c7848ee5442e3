/*
 * Sends a text body with POST or PUT and returns the whole reply decoded as UTF-8. Both public
 * methods hand their verb to send, which opens a new connection per call, sets each header, writes
 * the body, reads the normal stream for statuses below 400 and the error stream from 400 up, and
 * disconnects on every way out.
 */
package com.obbelix.net;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP calls for the request threads. Each returns the reply's text, also for an error
 * status, and null when no reply arrived.
 */
public class HttpUtil {

    public static String post(String url, Pair[] headers, String body) {
        return send("POST", url, headers, body);
    }

    public static String put(String url, Pair[] headers, String body) {
        return send("PUT", url, headers, body);
    }

    private static String send(String method, String url, Pair[] headers, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            // Each Pair's first and second must be Strings, and headers and body must be non-null;
            // those runtime exceptions are not IOExceptions, so they reach the caller instead of
            // becoming null.
            for (Pair header : headers) {
                conn.setRequestProperty((String) header.first, (String) header.second);
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The server's errors come as JSON in the body of a 4xx or 5xx reply.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // An error status without a body gives a null error stream, reported like a failed
            // call.
            if (in == null) {
                return null;
            }
            try (InputStream reply = in) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = reply.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // Connect and read timeouts, 10 s and 30 s, arrive here as IOExceptions too.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
