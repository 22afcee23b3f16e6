package com.cyvarel.loginpaysdk.auth;

import android.app.Activity;
import android.content.Intent;

import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.auth.type.AbsAuthorize;
import com.cyvarel.loginpaysdk.auth.type.AuthorizeSsoNew;
import com.cyvarel.loginpaysdk.utils.LogUtil;

/**
 * Hands the account app's answer, which came to TransferStationActivity, to the login waiting for
 * it, and brings the app's own screen back unless the answer came on an external display.
 */
class OnNewIntentTask implements Runnable {
    private final TransferStationActivity activity;
    private final Intent intent;

    OnNewIntentTask(TransferStationActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        AbsAuthorize authorize = AuthorizeSsoNew.current;
        LogUtil.d(TransferStationActivity.TAG, "answer " + intent + " for " + authorize);
        if (authorize != null) {
            authorize.onActivityResult(Login.REQUEST_CODE, Activity.RESULT_OK, intent);
        }
        if (!activity.isOnExternalDisplay()) {
            activity.launchMainActivity();
        }
    }
}
