package com.cyvarel.loginpaysdk.pay.channel;

import android.app.Activity;
import android.content.Intent;

import com.cyvarel.loginpaysdk.pay.PayResultCallback;
import com.cyvarel.loginpaysdk.type.paypal.webview.BrowserController;
import com.cyvarel.loginpaysdk.type.paypal.webview.PayBrowserActivity;

import java.lang.ref.WeakReference;

/**
 * Pays an order on its PayPal page in PayBrowserActivity, which reports to callbackRef.
 */
public class PayPalChannel {
    public WeakReference<PayResultCallback> callbackRef = new WeakReference<>(null);

    public void pay(Activity activity, String approveUrl, String outTradeNo, PayResultCallback callback) {
        callbackRef = new WeakReference<>(callback);
        Intent intent = new Intent(activity, PayBrowserActivity.class);
        intent.putExtra("key_url", approveUrl);
        intent.putExtra(BrowserController.KEY_OUT_TRADE_NO, outTradeNo);
        activity.startActivity(intent);
    }
}
