package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prirono.bio2.core.AppLocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PicoManualActivityTest {
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void thePageOfTheUiLanguageLoadsAndOnlyManualLinksAreFollowed() throws Exception {
        AppLocaleManager.setLanguage(RuntimeEnvironment.getApplication(), "en");
        StubServer server = StubServer.start();
        try {
            PicoManualActivity manual = Robolectric.setupActivity(PicoManualActivity.class);
            WebView web = webView(manual.getWindow().getDecorView());
            String page = shadowOf(web).getLastLoadedUrl();
            assertEquals("https://vendor.example/help/pico/clinic/en.html", page);
            assertTrue(fetch(page).contains("Clinic manual"));

            WebViewClient client = shadowOf(web).getWebViewClient();
            String hebrew = "https://vendor.example/help/pico/clinic/he.html";
            assertFalse(client.shouldOverrideUrlLoading(web, link(hebrew)));
            assertTrue(fetch(hebrew).contains("<html"));
            assertTrue(client.shouldOverrideUrlLoading(web, link("http://vendor.example/help/pico/clinic/he.html")));
            assertTrue(client.shouldOverrideUrlLoading(web, link("https://www.training-portal.example/index.php/privacy/")));
            assertTrue(client.shouldOverrideUrlLoading(web, link("https://vendor.example/bfa/Data/DBInterface.ashx")));
        } finally {
            server.stop();
        }
    }
}
