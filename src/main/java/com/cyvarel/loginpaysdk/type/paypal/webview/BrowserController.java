package com.cyvarel.loginpaysdk.type.paypal.webview;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.pay.PayManager;
import com.cyvarel.loginpaysdk.pay.PayResultCallback;
import com.cyvarel.loginpaysdk.pay.channel.PayPalChannel;
import com.cyvarel.loginpaysdk.utils.LogUtils;

public class BrowserController {
    private static final String TAG = "BrowserController";

    public static final String KEY_URL = "url";
    public static final String KEY_OUT_TRADE_NO = "outTradeNo";

    PageListener pageListener;

    boolean paymentCompleted = false;

    private final Activity activity;
    private WebView webView;
    private WebViewClient webViewClient = new BrowserWebViewClient(this);

    Bundle params;

    public BrowserController(Activity activity) {
        LogUtils.e(TAG, "新的browserController对象");
        this.activity = activity;
    }

    private void setClient(WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);

    }

    private void finishWithResult(String code) {
        Log.i(TAG, "收到浏览器支付结束回调 returnMsg:" + code);
        activity.finishAndRemoveTask();
        PayResultCallback callback = ((PayPalChannel) PayManager.getInstance().getChannel(PayManager.PayChannel.PAYPAL)).callbackRef.get();
        if (callback == null)
            return;
        if ("12000".equals(code))
            callback.onSuccess();
        else {
            String msg = code;
            if ("12005".equals(code))
                msg = "AYPAL_PAY_CANNEL";
            callback.onFailure(PayManager.PayChannel.PAYPAL, code, msg);
        }
    }

    boolean isReturnUrl(final String url) {
        return TextUtils.equals(url, ApiUrls.PAYPAL_RETURN_URL);
    }


    private void configureSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 优先使用缓存
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //允许访问文件
        settings.setAllowFileAccess(true);
        // 支持通过Javascript打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 支持自动加载图片
        settings.setLoadsImagesAutomatically(true);
        // 设置编码格式
        settings.setDefaultTextEncodingName("utf-8");

    }


    final void onPaymentSuccess(String outTradeNo) {
        finishWithResult("12000");
    }


    public void setParams(Bundle params) {
        this.params = params;
    }

    public void attachWebView(WebView webView) {
        this.webView = webView;
        configureSettings(webView);// 设置属性
        setClient(webViewClient);

        //滚动条覆盖在内容区域内
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public boolean isPaymentCompleted() {
        return paymentCompleted;
    }

    public void loadPage() {
        if (null == params) {
            return;
        }


        paymentCompleted = false;

        String url = params.getString(KEY_URL, "http://about:blank");
        webView.loadUrl(url);

    }

    public void cancelIfUnpaid() {
        if (!paymentCompleted) {
            Log.w(TAG, "支付取消");
            finishWithResult("12005");
        }
    }

    /**
     * 页面加载检测
     */
    public interface PageListener {
        void onPageLoaded(String url);

        void onPaymentResult(String resultCode);
    }

}
