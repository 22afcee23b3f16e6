/*
 * Shows the help manual for the saved language in a WebView, under a bar with close and retry
 * buttons and above a hidden error banner. JavaScript, file and content access are off, and
 * navigation is allowed only to https pages on one fixed host under one path prefix. Main-frame
 * load errors and HTTP statuses of 400 or more reveal the banner, and retry hides it and reloads.
 * Controller keys and motion go first to PicoControllerScroll, and any repeat is stopped on pause
 * and on destroy.
 */
package com.prirono.bio2.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.PicoManualLinks;

public final class PicoManualActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * web is set to null in onDestroy after it has been destroyed.
     */
    private WebView web; private TextView error;
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLocaleManager.wrap(base));
    }
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFE8F0F6);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        Button close = new Button(this); close.setText(R.string.pico_manual_close); bar.addView(close); close.setOnClickListener(v -> finish());
        TextView title = new TextView(this); title.setText(R.string.pico_manual_title); title.setTextSize(20); title.setTextColor(0xFF16324B); title.setGravity(Gravity.CENTER); bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        Button retry = new Button(this); retry.setText(R.string.retry); bar.addView(retry); retry.setOnClickListener(v -> load());
        error = new TextView(this); error.setText(R.string.pico_manual_network_error); error.setTextSize(20); error.setTextColor(0xFF8A3B0C); error.setPadding(20,12,20,12); error.setVisibility(android.view.View.GONE); root.addView(error);
        // Zero height with weight 1 gives the WebView all the height left below the bar and the
        // banner.
        web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(-1,0,1f)); setContentView(root);
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setDefaultTextEncodingName("utf-8");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true cancels the navigation, so a page loads only when the scheme, the
                // host and the path prefix all match.
                Uri u = r.getUrl(); return !"https".equals(u.getScheme()) || !"vendor.example".equals(u.getHost()) || !u.getPath().startsWith("/help/pico/clinic/");
            }
            // Errors on sub-resources such as images are ignored; only the main page shows the
            // banner.
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) error.setVisibility(android.view.View.VISIBLE); }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, android.webkit.WebResourceResponse e) { if (r.isForMainFrame() && e.getStatusCode() >= 400) error.setVisibility(android.view.View.VISIBLE); }
        });
        // Registers the WebView with the native joystick reader; the returned reader is not kept.
        PicoControllerScroll.attach(this, web);
        load();
    }
    private void load() {
        error.setVisibility(android.view.View.GONE);
        // The URL is chosen from the saved language each time, so retry reloads the same manual.
        web.loadUrl(PicoManualLinks.forLanguage(AppLocaleManager.getSavedLanguage(this)));
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Vertical scroll keys are consumed first; all other keys reach normal dispatch.
        return PicoControllerScroll.handleKey(event, web) || super.dispatchKeyEvent(event);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return PicoControllerScroll.handle(event, web) || super.dispatchGenericMotionEvent(event);
    }
    /**
     * Stopping here keeps a repeat from scrolling the page while the activity is paused.
     */
    @Override protected void onPause() { PicoControllerScroll.stop(web); super.onPause(); }
    /**
     * Back steps through the manual's history before closing.
     */
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else finish(); }
    /**
     * Stops scrolling and loading, detaches the WebView from its parent, then destroys it, and
     * nulls the field so later calls see no view.
     */
    @Override protected void onDestroy() {
        if (web != null) {
            PicoControllerScroll.stop(web);
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
