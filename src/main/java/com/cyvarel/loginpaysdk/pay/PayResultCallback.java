package com.cyvarel.loginpaysdk.pay;

/**
 * How a pay channel's page ended.
 */
public interface PayResultCallback {
    void onSuccess();

    void onFailure(PayManager.PayChannel channel, String code, String msg);
}
