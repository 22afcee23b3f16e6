package com.cyvarel.loginpaysdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.Callback;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.auth.type.AbsAuthorize;
import com.cyvarel.loginpaysdk.auth.type.AuthorizeSso;
import com.cyvarel.loginpaysdk.auth.type.AuthorizeSsoNew;
import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.loginpaysdk.config.UserCenterInfo;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiUrls;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.request.RequestServerManager;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in for this app: a kept access token is used (or refreshed) first; otherwise the
 * headset's account app signs in, or, where it is missing, the web login page.
 */
public class Login {
    private static final String TAG = "Login";
    /** The request code of every sign-in; answers with another code are not for it. */
    public static final int REQUEST_CODE = 1;
    private static final String SCOPE = "get_user_info";

    private final Context context;
    private final RequestServerManager serverManager = new RequestServerManager();
    private AbsAuthorize authorize;

    public Login(Context context) {
        this.context = context;
        AppConfig.init(context);
    }

    public void login(final Callback callback) {
        final LoginCallback loginCallback = new LoginCallback() {
            @Override
            public void onComplete(Bundle values) {
                JSONObject result = new JSONObject();
                try {
                    for (String key : new String[]{AccessInfo.KEY_ACCESS_TOKEN, AccessInfo.KEY_OPEN_ID,
                            AccessInfo.KEY_EXPIRES_IN, AccessInfo.KEY_REFRESH_TOKEN}) {
                        result.put(key, values.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.loginCallback(true, result.toString());
            }

            @Override
            public void onCancel() {
                callback.loginCallback(false, "cancel");
            }

            @Override
            public void onPicoException(PicoException exception) {
                callback.loginCallback(false, exception.getMessage());
            }
        };
        PicoAccessTokenKeeper.checkAndAction(context, new PicoAccessTokenKeeper.TokenCallback() {
            @Override
            public void onNoToken() {
                authorize(loginCallback);
            }

            @Override
            public void onTokenValid(AccessInfo info) {
                loginCallback.onComplete(toBundle(info));
            }

            @Override
            public void onNeedRefresh(AccessInfo info) {
                serverManager.refresh(context, info.getRefreshToken(), new LoginCallback() {
                    @Override
                    public void onComplete(Bundle values) {
                        loginCallback.onComplete(values);
                    }

                    @Override
                    public void onCancel() {
                        loginCallback.onCancel();
                    }

                    @Override
                    public void onPicoException(PicoException exception) {
                        LogUtil.w(TAG, "refresh failed: " + exception.getMessage());
                        PicoAccessTokenKeeper.clear(context);
                        authorize(loginCallback);
                    }
                });
            }
        });
    }

    private void authorize(LoginCallback loginCallback) {
        UserCenterInfo.AccountInfo accountInfo = UserCenterInfo.getAccountInfo(context);
        if (accountInfo.isInstalled()) {
            authorize = context instanceof Activity
                    ? new AuthorizeSso((Activity) context, accountInfo, null)
                    : new AuthorizeSsoNew(context, accountInfo, null);
            authorize.login(REQUEST_CODE, loginCallback);
        } else {
            AuthInfo authInfo = new AuthInfo(AppConfig.AppSecretHolder.APP_ID, ApiUrls.REDIRECT_URL, SCOPE);
            new SsoAuthHandler(context, authInfo).authorize(loginCallback, REQUEST_CODE);
        }
    }

    private static Bundle toBundle(AccessInfo info) {
        Bundle values = new Bundle();
        values.putString(AccessInfo.KEY_ACCESS_TOKEN, info.getAccessToken());
        values.putString(AccessInfo.KEY_OPEN_ID, info.getOpenId());
        values.putString(AccessInfo.KEY_EXPIRES_IN, String.valueOf(info.getExpiresTime()));
        values.putString(AccessInfo.KEY_REFRESH_TOKEN, info.getRefreshToken());
        return values;
    }

    /**
     * The signed-in user's profile, as the server answers it.
     */
    public void getUserInfo(RequestListener listener) {
        AccessInfo info = PicoAccessTokenKeeper.readAccessToken(context);
        if (!info.isSessionValid()) {
            listener.onException(new PicoException("not signed in"));
            return;
        }
        serverManager.getUserInfo(context, info.getAccessToken(), listener);
    }

    /**
     * The account app's answer (onActivityResult's values), for the sign-in under way.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (authorize != null) {
            authorize.onActivityResult(requestCode, resultCode, data);
        }
    }
}
