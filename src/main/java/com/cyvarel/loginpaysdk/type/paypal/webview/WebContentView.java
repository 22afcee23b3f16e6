package com.cyvarel.loginpaysdk.type.paypal.webview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The pay page: its WebView, with a progress spinner until the page has loaded.
 */
public class WebContentView extends FrameLayout implements BrowserController.PageListener {
    private WebView webView;
    private final ProgressBar progressBar;

    public WebContentView(Context context) {
        super(context);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onPageLoaded(String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPaymentResult(String resultCode) {
        progressBar.setVisibility(View.GONE);
    }

    public void release() {
        if (webView != null) {
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
}
