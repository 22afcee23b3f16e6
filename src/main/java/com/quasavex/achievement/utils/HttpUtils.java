package com.quasavex.achievement.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON POSTs to the achievement server on a worker thread.
 */
public class HttpUtils {

    public interface HttpCallbackStringListener {
        void onSuccess(String result);

        /**
         * @param result   the error body, or null when none came
         * @param httpCode the HTTP status, or -1 when the server was not reached
         */
        void onError(String result, int httpCode);
    }

    public static void doPostAsync(final String url, final String json, final HttpCallbackStringListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        listener.onSuccess(read(conn.getInputStream()));
                    } else {
                        listener.onError(read(conn.getErrorStream()), code);
                    }
                } catch (IOException e) {
                    listener.onError(null, -1);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "HttpUtils").start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
