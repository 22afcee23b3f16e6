package com.cyvarel.loginpaysdk.pay;

/**
 * Results of pay and order queries for the app.
 */
public interface PaySdkCallBack {
    void callback(String code, String msg);

    void exceptionCallBack(String errorMsg);
}
