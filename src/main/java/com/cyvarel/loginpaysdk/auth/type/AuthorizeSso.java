/*
 * Logs in through an installed user-center app. login stores the request code and callback, clears
 * the retry flag and binds the app's SDK service. If the bind fails, it falls back to starting a
 * fixed OauthActivity directly, and if that also fails the callback gets an install-hint
 * PicoException. Once connected, the service reports a mode, a target activity and a token string.
 * Mode 1 exchanges the token silently through RequestServerManager; any other mode launches the
 * reported activity for a result. The host must forward onActivityResult, which checks the reply's
 * signature and reports cancel, error or a token exchange. hasRetried lets a data-less cancel
 * trigger exactly one rebind.
 */
package com.cyvarel.loginpaysdk.auth.type;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.aidl.UserCenterService;
import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.loginpaysdk.config.UserCenterInfo;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.request.RequestServerManager;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.SignatureVerifier;

public class AuthorizeSso extends AbsAuthorize {
    public static final String TAG = "AuthorizeSso";

    /**
     * This message goes into the PicoException when neither the service bind nor the direct
     * activity launch succeeds.
     */
    private static final String INSTALL_HINT = "Please install Pico Client";

    // For SSO
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String APP_ID_KEY = "app_id";
    /**
     * The action is combined with setPackage, so the bind can only reach a service in the
     * installed user-center package.
     */
    private static final String SDK_SERVICE_ACTION = "pico.com.usercenter.service.SDKService";
    /**
     * Passed as isPreferNoUI by launchSso; because it is not 0, no "token_state" extra is added.
     */
    private static final int DEFAULT_FLAG = 1;

    private final Activity activity;
    private final RequestServerManager serverManager;
    private final LoadingViewListener loadingListener;

    /**
     * Stored by login; it is the request code for startActivityForResult, and onActivityResult
     * ignores results with any other code.
     */
    private int requestCode;
    /**
     * Set to true when a cancel without data causes a rebind; cleared by login, and by handleToken
     * when it gives up after a second "&"-prefixed state.
     */
    private boolean hasRetried;

    private LoginCallback callback;
    private UserCenterInfo.AccountInfo accountInfo;
    private boolean isConnecting = false;

    /**
     * One connection instance is used for both bind and unbind, because unbindService must receive
     * the same object that was bound.
     */
    private ServiceConnection serviceConnection = new LoginServiceConnection();


    public AuthorizeSso(Activity activity, UserCenterInfo.AccountInfo accountInfo, LoadingViewListener listener) {
        this.activity = activity;
        this.accountInfo = accountInfo;
        this.loadingListener = listener;
        serverManager = new RequestServerManager();
    }

    /**
     * Launches the reported activity with DEFAULT_FLAG, so the token_state extra is left out.
     */
    private void launchSso(String packageName, String className, String state) {
        startUserCenterActivity(packageName, className, DEFAULT_FLAG);
    }

    private boolean isUserCenterInstalled() {
        return accountInfo != null && accountInfo.isInstalled();
    }

    /**
     * Returns true if either the service bind or the fallback activity start succeeded. When the
     * app is not installed it returns false at once, with no fallback.
     */
    private boolean bindSsoService(Context context) {
        if (!isUserCenterInstalled()) {
            LogUtil.d(TAG, "UserCenterApp not Installed");
            return false;
        }

        String usercenterPackageName = accountInfo.getPackageName();
        Intent intent = new Intent(SDK_SERVICE_ACTION);
        intent.setPackage(usercenterPackageName);
        boolean bindSs = false;
        try {
            // A thrown exception is handled like a refused bind: bindSs stays false and the
            // fallback launch runs.
            bindSs = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bindSs) {
            LogUtils.d(TAG, "remote bind service :" + bindSs + "（about Android Version）");
            LogUtil.d(TAG, "remote bind service :" + bindSs);
            // -1 is not 0, so the fallback launch also carries no token_state extra.
            bindSs = startUserCenterActivity("com.cyvarel.usercenter", "com.cyvarel.usercenter.OauthActivity", -1);
        }
        return bindSs;
    }

    /**
     * Only isPreferNoUI == 0, the value handleToken uses for its retry, adds "token_state" = 0;
     * every other value leaves that extra out. It returns false when signature verification fails
     * or no activity matches.
     */
    private boolean startUserCenterActivity(String packageName, String activity, int isPreferNoUI) {
        Intent intent = new Intent();
        if (isPreferNoUI == 0) {
            intent.putExtra("token_state", isPreferNoUI);
        }
        intent.setClassName(packageName, activity);
        intent.putExtra(TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));
        intent.putExtra(APP_ID_KEY, AppConfig.AppSecretHolder.APP_ID);

        // The intent is checked before launching; a failed check returns false without starting
        // anything, and the result is logged.
        boolean verify = SignatureVerifier.verify(this.activity, intent);
        if (!verify) {
            LogUtil.d(TAG, "App Signature : " + verify);
            return false;
        }

        try {
            // The reply arrives in the host activity's onActivityResult, which must pass it on to
            // this object with the same requestCode.
            this.activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private class LoginServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "bind server success");
            try {
                UserCenterService userCenterService = UserCenterService.Stub.asInterface(service);
                // Mode 1 means the service already holds a token (silent mode); any other value
                // means the user must go through the reported activity.
                int isPreferNoUI = userCenterService.getMode();
                String packageName = userCenterService.getPackageName();
                String activityName = userCenterService.getActivityName();
                String state = userCenterService.getToken();

                if (isPreferNoUI == 1) {    //静默模式
                    handleToken(packageName, activityName, state);
                } else {
                    launchSso(packageName, activityName, state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unbinds after a single query, also when an exception was thrown.
                activity.getApplicationContext().unbindService(serviceConnection);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "Service disconnect");
        }
    }

    /**
     * state is expected as "token&scope". An empty or null state returns without calling the
     * callback. A leading "&" means no token: the first time, the activity is relaunched with
     * token_state 0; if a rebind has already happened, the callback gets onCancel.
     */
    private void handleToken(String packageName, String className, String state) {
        LogUtils.i(TAG, "handleVR# token received");
        if (TextUtils.isEmpty(state)) {
            return;
        }
        state = state.trim();
        if (state.startsWith("&")) {
            if (hasRetried) {
                hasRetried = false;
                callback.onCancel();
                LogUtils.w(TAG, "onServiceConnected# getUserToken again ! Failure !!!");
                return;
            }
            startUserCenterActivity(packageName, className, 0);
            return;
        }

        String[] strings = state.split("&");
        // The token is the text before the first "&". For example, "abc&profile" gives token "abc"
        // and scope "profile", and "a&b&c" gives scope "b".
        String token = strings[0];
        // "abc&" or "abc" splits into one element, leaving scope null.
        String scope = strings.length > 1 ? strings[1] : null;

        Log.i(TAG, "handleVR# scope:" + scope);

        // The token is exchanged through RequestServerManager, which reports the outcome to the
        // same callback.
        serverManager.author(activity.getApplicationContext(),token, callback);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so the host can forward every result here.
        if (reqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // If the reply fails signature verification, nothing is reported to the callback.
                if (SignatureVerifier.verify(this.activity, accountInfo, data)) {
                    // The error name is read from "error" and, if that is absent, from
                    // "error_type".
                    String error = data.getStringExtra("error");
                    if (error == null) {
                        error = data.getStringExtra("error_type");
                    }
                    LogUtil.d(TAG, "error: " + error);
                    if (error != null) {
                        // Either error name counts as a user cancel, not as a failure.
                        if ((error.equals("access_denied")) || error.equals("OAuthAccessDeniedException")) {
                            LogUtil.d(TAG, "LoginBackup canceled by user.");
                            callback.onCancel();
                        } else {
                            String description = data.getStringExtra("error_description");
                            if (description != null) {
                                // For example, "invalid_request" with the description "bad scope"
                                // becomes "invalid_request:bad scope"; the description is also
                                // passed separately.
                                error = error + ":" + description;
                            }
                            LogUtils.d(TAG, "LoginBackup failed message : " + error);
                            callback.onPicoException(new PicoDialogException(error, resultCode, description));
                        }
                    } else {
                        Bundle values = data.getExtras();
                        // With no error present, success depends on a non-empty "user_token"
                        // extra; when it is empty, only a log line is written and the callback is
                        // not called.
                        String userToken = values.getString("user_token");
                        String scope = values.getString("scope");
                        LogUtil.d(TAG, "authorizeCallBack scope: " + scope);
                        if (!TextUtils.isEmpty(userToken)) {
                            // The loading view is shown only when a token exchange is about to
                            // start.
                            if (loadingListener != null) {
                                loadingListener.showLoading();
                            }
                            serverManager.author(activity.getApplicationContext(), userToken, callback);
                        } else {
                            LogUtils.d(TAG, "Failed to receive user token by SSO");
                        }
                    }

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    LogUtil.d(TAG, "LoginBackup failed: " + data.getStringExtra("error"));
                    // A cancel that carries data is reported as an error, with error_code
                    // defaulting to -1 and failing_url as the third argument.
                    callback.onPicoException(new PicoDialogException(data.getStringExtra("error"), data.getIntExtra("error_code", -1), data.getStringExtra("failing_url")));
                } else {
                    LogUtils.d(TAG, "LoginBackup canceled by user.");

                    // retry only once
                    if ( hasRetried) {
                        return;
                    }

                    // The flag is set before rebinding, so a second data-less cancel returns
                    // silently and an "&"-prefixed state in handleToken turns into onCancel.
                    hasRetried = true;
                    bindSsoService(activity);
                }

            }
        }
    }

    @Override
    public boolean login(int requestCode, LoginCallback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.hasRetried = false;
        boolean result = bindSsoService(activity);
        if (!result) {
            callback.onPicoException(new PicoException(INSTALL_HINT));
        }
        return result;
    }
}
