package com.cyvarel.loginpaysdk.component;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.net.WebAuthBuilder;
import com.cyvarel.loginpaysdk.request.RequestServerManager;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * The web login page. When the page sends the browser to the redirect URL, its code is traded for
 * the access token; an error there, or leaving the page first, ends the login.
 */
public class PicoSDKBrowser extends Activity {
    private static final String TAG = "PicoSDKBrowser";

    private LoginCallback callback;
    private String redirectUrl;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString(WebAuthBuilder.KEY_TITLE));
        redirectUrl = extras.getString(WebAuthBuilder.KEY_REDIRECT_URL);
        callback = WebAuthBuilder.takeLoginCallback(extras.getString(WebAuthBuilder.KEY_CALLBACK));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleRedirect(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(extras.getString(WebAuthBuilder.KEY_URL));
    }

    private boolean handleRedirect(String url) {
        if (url == null || !url.startsWith(redirectUrl)) {
            return false;
        }
        LogUtil.d(TAG, "redirect " + url);
        answered = true;
        Bundle values = Utility.parseUrl(url);
        String error = values.getString("error");
        if (error == null) {
            new RequestServerManager().authorCode(getApplicationContext(), values.getString("code"), callback);
        } else if ("access_denied".equals(error)) {
            callback.onCancel();
        } else {
            callback.onPicoException(new PicoDialogException(error, -1, values.getString("error_description")));
        }
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!answered && callback != null) {
            callback.onCancel();
        }
    }
}
