package com.cyvarel.loginpaysdk.auth;

/**
 * The login result as Login reports it to its caller.
 */
public interface Callback {
    void loginCallback(boolean isSuccess, String msg);
}
