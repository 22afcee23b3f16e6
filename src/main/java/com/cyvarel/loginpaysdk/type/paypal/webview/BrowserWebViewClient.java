package com.cyvarel.loginpaysdk.type.paypal.webview;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class BrowserWebViewClient extends WebViewClient{

    final BrowserController controller;


    BrowserWebViewClient(BrowserController controller) {
        super();
        this.controller = controller;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 加载完成
        Log.d("BrowserController", "页面加载完毕" + url);
        if (controller.pageListener != null) {
            controller.pageListener.onPageLoaded(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // 页面开始加载
        Log.d("BrowserController", "web view页面开始加载 url = " + url);

        if (null != controller.params) {
            String outTradeNo = controller.params.getString(BrowserController.KEY_OUT_TRADE_NO, "");
            if (!TextUtils.isEmpty(outTradeNo)) {

                if (controller.isReturnUrl(url)) {

                    controller.paymentCompleted = true;
                    controller.onPaymentSuccess(outTradeNo);
                }

            }

        }

    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("BrowserController", "打开了网页shouldOverrideUrlLoading url = " + url);
        return false;
    }



}
