package com.cyvarel.loginpaysdk.net;

import android.content.Context;
import android.os.Bundle;

import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the extras that start PicoSDKBrowser on the web login; the callback, which can't travel in
 * a Bundle, waits here under the key the extras carry.
 */
public class WebAuthBuilder {
    public static final String KEY_URL = "key_url";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_REDIRECT_URL = "key_redirect_url";
    public static final String KEY_CALLBACK = "key_callback";

    private static final Map<String, LoginCallback> callbacks = new HashMap<>();

    private final Context context;
    private AuthInfo authInfo;
    private LoginCallback loginCallback;
    private String url;
    private String title;

    public WebAuthBuilder(Context context) {
        this.context = context;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setLoginCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bundle createBundle() {
        String key = context.getPackageName() + ":" + System.identityHashCode(loginCallback) + ":" + System.nanoTime();
        synchronized (callbacks) {
            callbacks.put(key, loginCallback);
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_REDIRECT_URL, authInfo.getRedirectUrl());
        bundle.putString(KEY_CALLBACK, key);
        return bundle;
    }

    /**
     * The callback stored under key, which is then forgotten.
     */
    public static LoginCallback takeLoginCallback(String key) {
        synchronized (callbacks) {
            return callbacks.remove(key);
        }
    }
}
