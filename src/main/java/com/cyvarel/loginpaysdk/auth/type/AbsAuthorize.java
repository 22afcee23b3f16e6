package com.cyvarel.loginpaysdk.auth.type;

import android.content.Intent;

import com.cyvarel.loginpaysdk.auth.LoginCallback;

/**
 * One way of signing in through the headset's account app.
 */
public abstract class AbsAuthorize {

    /**
     * Starts the sign-in; false when it could not start (the callback has then been told).
     */
    public abstract boolean login(int requestCode, LoginCallback callback);

    /**
     * The account app's answer, as onActivityResult gets it.
     */
    public abstract void onActivityResult(int reqCode, int resultCode, Intent data);

    /**
     * Told when the token exchange with the server starts.
     */
    public interface LoadingViewListener {
        void showLoading();
    }
}
