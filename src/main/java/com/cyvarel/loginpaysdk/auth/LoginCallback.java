package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;

import com.cyvarel.loginpaysdk.exception.PicoException;

/**
 * The outcome of one sign-in: the access token's values, a cancel, or a failure.
 */
public interface LoginCallback {
    void onComplete(Bundle values);

    void onCancel();

    void onPicoException(PicoException exception);
}
