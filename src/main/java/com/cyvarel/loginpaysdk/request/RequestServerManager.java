package com.cyvarel.loginpaysdk.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.Utility;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's calls to the account and pay servers: form POSTs on a worker thread, answered on the
 * main thread.
 */
public class RequestServerManager {
    private static final String TAG = "RequestServerManager";

    /**
     * Trades the user token from the account app for the app's access token, which is kept.
     */
    public void author(Context context, String userToken, LoginCallback callback) {
        requestToken(context, "user_token", userToken, callback);
    }

    /**
     * Trades the code from the web login for the app's access token, which is kept.
     */
    public void authorCode(Context context, String code, LoginCallback callback) {
        requestToken(context, "code", code, callback);
    }

    public void refresh(Context context, String refreshToken, LoginCallback callback) {
        requestToken(context, "refresh_token", refreshToken, callback);
    }

    private void requestToken(final Context context, String grantType, String value, final LoginCallback callback) {
        PicoParameters parameters = new PicoParameters(AppConfig.AppSecretHolder.APP_ID);
        parameters.put("grant_type", grantType);
        parameters.put(grantType, value);
        parameters.put("timestamp", Utility.getTimeStamp());
        request(ApiUrls.TOKEN_URL, parameters, new RequestListener() {
            @Override
            public void onComplete(String response) {
                Bundle values = Utility.decodeJson(response);
                if (values == null) {
                    callback.onPicoException(new PicoException("bad response: " + response));
                } else if (values.containsKey("ret_code")) {
                    callback.onPicoException(new PicoException(values.getString("ret_msg")));
                } else {
                    PicoAccessTokenKeeper.writeAccessToken(context, AccessInfo.parseAccessToken(values));
                    callback.onComplete(values);
                }
            }

            @Override
            public void onException(PicoException exception) {
                callback.onPicoException(exception);
            }
        });
    }

    /**
     * The signed-in user's profile; an answer saying the token is gone also clears the kept token.
     */
    public void getUserInfo(final Context context, String accessToken, final RequestListener listener) {
        PicoParameters parameters = new PicoParameters(AppConfig.AppSecretHolder.APP_ID);
        parameters.put("access_token", accessToken);
        request(ApiUrls.USER_INFO_URL, parameters, new RequestListener() {
            @Override
            public void onComplete(String response) {
                try {
                    PicoAccessTokenKeeper.checkIfNeedClear(context, new JSONObject(response).optString("ret_code"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onComplete(response);
            }

            @Override
            public void onException(PicoException exception) {
                listener.onException(exception);
            }
        });
    }

    public void request(final String url, final PicoParameters parameters, final RequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = post(url, parameters.encodeUrl());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(response);
                        }
                    });
                } catch (final IOException e) {
                    LogUtil.e(TAG, url + ": " + e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(new PicoException(e.toString()));
                        }
                    });
                }
            }
        }, TAG).start();
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            if (code >= 400) {
                throw new IOException("HTTP " + code + ": " + body.toString("UTF-8"));
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
