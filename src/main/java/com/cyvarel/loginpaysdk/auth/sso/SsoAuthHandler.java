/*
 * Builds a signed login URL from the stored AuthInfo and opens it in the SDK's PicoSDKBrowser web
 * activity. Both authorize overloads lead to startWebLogin, with 1 as the default request code.
 * The browser gets the auth info, callback, URL and title through a bundle built by
 * WebAuthBuilder. If the app lacks Internet permission, an alert is shown and no activity starts.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.component.PicoSDKBrowser;
import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.WebAuthBuilder;
import com.cyvarel.loginpaysdk.utils.AlertHelper;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.NetWorkHelper;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.io.UnsupportedEncodingException;

class SsoAuthHandler {

    private static final String TAG = "PicoAuthHandler";

    private Context context;
    private AuthInfo authInfo;

    public SsoAuthHandler(Context context, AuthInfo authInfo) {
        this.context = context;
        this.authInfo = authInfo;
    }

    //PicoSDKBrowser为webActivity
    private void startWebLogin(LoginCallback callback, int requestCode) {
        // A null callback makes the whole call do nothing: no URL is built and no activity is
        // started.
        if (callback != null) {
            // The parameter set starts from the app id; the later puts add the OAuth-style fields
            // that the login page reads.
            PicoParameters parameters = new PicoParameters(authInfo.getAppId());
            parameters.put("redirect_uri", authInfo.getRedirectUrl());
            // The timestamp is epoch milliseconds, so each call yields a different query string
            // and a different signature.
            parameters.put("timestamp", System.currentTimeMillis());
            parameters.put("app_id", authInfo.getAppId());
            parameters.put("scope", authInfo.getScope());
            parameters.put("response_type", "code");
            parameters.put("version", "2.0");
            parameters.put("state", "6");
            try {
                //验签
                parameters.setParams(Utility.validateSign(parameters.getParams(), "md5_key", "YOUR_MD5_KEY"));
                LogUtil.d(TAG, "WebView signature data params： " + parameters.encodeUrl());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The result has the form BASE_URL + "/login?" + the encoded query, for example
            // ".../login?app_id=...&timestamp=...".
            String url = ApiUrls.BASE_URL + "/login?" + parameters.encodeUrl();
            // The URL is built first, but it is used only when the permission is held; otherwise
            // the user sees the alert and the callback is never invoked.
            if (! NetWorkHelper.hasInternetPermission(context)) {
                AlertHelper.showAlert(context, "Error",
                        "Application requires permission to access the Internet");
            } else {
                WebAuthBuilder builder = new WebAuthBuilder(context);
                builder.setAuthInfo(authInfo);
                builder.setLoginCallback(callback);
                builder.setUrl(url);
                builder.setTitle("Pico登录");
                // The bundle carries the values set on the builder above into the browser activity
                // as intent extras.
                Bundle bundle = builder.createBundle();
                // NEW_TASK lets any context start it (Login holds the application context).
                Intent intent = new Intent(context, PicoSDKBrowser.class);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 获取SsoHandler配置的信息
     *
     * @return authInfo
     */
    public AuthInfo getAuthInfo() {
        return this.authInfo;
    }

    public void authorize(LoginCallback callback) {
        // Uses 1 as the request code when the caller gives none.
        authorize(callback, 1);
    }

    /**
     * 本函数用于网页授权，通过 PicoSDKBrowser 打开登录页面
     *
     * @param callback 授权监听器
     * @param requestCode Activity Request Code
     */
    public void authorize(LoginCallback callback, int requestCode) {
        startWebLogin(callback, requestCode);
    }
}
