package com.cyvarel.loginpaysdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cyvarel.loginpaysdk.config.UserCenterInfo;

/**
 * Lets the SDK talk only to the headset maker's own account app (SignatureChecker.isPicoApp).
 */
public class SignatureVerifier {
    private static final String TAG = "SignatureVerifier";

    /**
     * The app the intent is sent to must pass the check.
     */
    public static boolean verify(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        boolean ok = component != null && SignatureChecker.isPicoApp(context, component.getPackageName());
        LogUtil.d(TAG, "verify " + component + ": " + ok);
        return ok;
    }

    /**
     * A result is taken only with data, from an account app that passes the check.
     */
    public static boolean verify(Context context, UserCenterInfo.AccountInfo accountInfo, Intent data) {
        boolean ok = data != null && accountInfo != null
                && SignatureChecker.isPicoApp(context, accountInfo.getPackageName());
        LogUtil.d(TAG, "verify result from " + (accountInfo == null ? null : accountInfo.getPackageName()) + ": " + ok);
        return ok;
    }
}
