/*
 * Shows a web page in a WebView reached by posting the saved entry ticket to the login URL, and
 * offers a button that starts USB acquisition or, if no USB device is present, opens a BLE device
 * scan, then closes this screen. The WebView sits in a static field, so onDestroy tears it down
 * only when it is still this activity's own view.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoUsbAcquisition;
import com.prirono.bio2.core.WebViewJwPlayerAutoplay;
import com.prirono.bio2.network.PicoMonitorClient;
import com.prirono.bio2.usb.DeviceScanActivity;

import java.io.IOException;

public class WebVRActivity extends Activity {
    /**
     * Static, so another instance can replace it; onDestroy compares it with this activity's view
     * before destroying it.
     */
    static WebView webView;
    private Button vrButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    void InitWebView() {
        webView = (WebView)findViewById(R.id.webViewer);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Keeps every followed link inside this WebView rather than handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs the autoplay helper after each finished page load.
                WebViewJwPlayerAutoplay.start(view);
            }
        });

        try {
            // The entry ticket is cleared only after the post succeeds, so it is sent once; if
            // building the body fails, a toast is shown, the screen closes, and the ticket is
            // kept.
            webView.postUrl(G.login_url_address,
                    PicoMonitorClient.entryBody(G.picoEntryTicket));
            G.picoEntryTicket = "";
        } catch (IOException loginError) {
            android.widget.Toast.makeText(this, R.string.login_failed,
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_page);
        InitWebView();

        vrButton = findViewById(R.id.vrBtn);
        // The layout's own label stays when no text is configured.
        if (!TextUtils.isEmpty(G.g_firstPageTopButtonText)) {
            vrButton.setText(G.g_firstPageTopButtonText);
        }
        vrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinishing()) {
                    return;
                }
                // Disabled at once so a second tap cannot start another acquisition before the
                // screen finishes.
                v.setEnabled(false);
                if (PicoUsbAcquisition.openIfPresent(WebVRActivity.this)) {
                    // Loading a blank page replaces the current page and its media before the
                    // screen closes.
                    webView.loadUrl("about:blank");
                    finish();
                    return;
                }

                // No USB reader present: fall back to scanning for a BLE reader.
                G.use_ble_reader = true;
                Intent intent = new Intent(WebVRActivity.this, DeviceScanActivity.class);
                startActivity(intent);

                webView.loadUrl("about:blank");
                finish();
            }
        });
    }

    /**
     * Detaches the view from its parent before destroying it, then clears the static field.
     */
    void DeinitWebView() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }

        webView.destroy();;
        webView = null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView only if the static field still holds this activity's view, so a
        // newer instance's view stays untouched.
        if (webView != null && webView == findViewById(R.id.webViewer)) {
            DeinitWebView();
        }
        super.onDestroy();
    }
}
