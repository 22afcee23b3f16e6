/*
 * Runs the same user-center login as AuthorizeSso, but keeps only the application context. It
 * therefore starts activities through ActivityLauncher with NEW_TASK instead of
 * startActivityForResult. The launch intent also tells the user-center app where to send its
 * answer: this package, TransferStationActivity's name, a callback action and the default display
 * id. Each constructor stores the new instance in the static current field. The bind, silent-token
 * and retry rules and the onActivityResult handling match AuthorizeSso, and onActivityResult still
 * has to be called with the matching request code.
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
import android.view.WindowManager;

import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.auth.TransferStationActivity;
import com.cyvarel.loginpaysdk.aidl.UserCenterService;
import com.cyvarel.loginpaysdk.config.AppConfig;
import com.cyvarel.loginpaysdk.config.UserCenterInfo;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.request.RequestServerManager;
import com.cyvarel.loginpaysdk.utils.ActivityLauncher;
import com.cyvarel.loginpaysdk.utils.AppInfoHelper;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.SignatureVerifier;

/**
 * Desc: SSO 登录方式。
 */
public class AuthorizeSsoNew extends AbsAuthorize {
    public static final String TAG = "AuthorizeSso";

    private static final String INSTALL_HINT = "Please install Pico Client";

    // For SSO
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String APP_ID_KEY = "app_id";
    /**
     * These four keys carry this app's return address and the display id to the user-center app.
     */
    private static final String PACKAGE_NAME_KEY = "package_name";
    private static final String ACTIVITY_NAME_KEY = "activity_name";
    private static final String DISPLAY_ID_KEY = "display_id";
    private static final String ACTIVITY_ACTION_KEY = "activity_action";
    /**
     * Sent as the activity_action extra, so the user-center app can address its reply with this
     * action.
     */
    private static final String AUTH_CALLBACK_ACTION = "com.cyvarel.loginpaysdk.intent.action.AuthCallback";
    private static final String SDK_SERVICE_ACTION = "pico.com.usercenter.service.SDKService";
    private static final int DEFAULT_FLAG = 1;

    /**
     * Only the application context is kept, which is why every launch in this class needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context appContext;
    private final RequestServerManager serverManager;
    private final LoadingViewListener loadingListener;

    /**
     * Stored by login and compared in onActivityResult; the launches here do not attach it.
     */
    private int requestCode;
    /**
     * Set to true on a data-less cancel before rebinding. login does not clear it, so it keeps its
     * value from an earlier attempt on the same instance.
     */
    private boolean hasRetried;

    private LoginCallback callback;
    private UserCenterInfo.AccountInfo accountInfo;
    private boolean isConnecting = false;

    private ServiceConnection serviceConnection = new LoginServiceConnection();

    /**
     * 最近创建的实例
     */
    public static AbsAuthorize current;

    public AuthorizeSsoNew(Context context, UserCenterInfo.AccountInfo accountInfo, LoadingViewListener listener) {
        appContext = context.getApplicationContext();
        this.accountInfo = accountInfo;
        this.loadingListener = listener;
        serverManager = new RequestServerManager();
        current = this;
    }

    /**
     * Launches with DEFAULT_FLAG, so no token_state extra is added.
     */
    private void launchSso(String packageName, String className, String state) {
        startUserCenterActivity(packageName, className, DEFAULT_FLAG);
    }

    private boolean isUserCenterInstalled() {
        return accountInfo != null && accountInfo.isInstalled();
    }

    /**
     * Returns false right away when the app is not installed. Otherwise it falls back to the fixed
     * OauthActivity when the bind returns false or throws.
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
            bindSs = context.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bindSs) {
            LogUtils.d(TAG, "remote bind service :" + bindSs + "（about Android Version）");
            LogUtil.d(TAG, "remote bind service :" + bindSs);
            bindSs = startUserCenterActivity("com.cyvarel.usercenter", "com.cyvarel.usercenter.OauthActivity", -1);
        }
        return bindSs;
    }

    /**
     * Only isPreferNoUI == 0 adds "token_state" = 0. The intent is checked by SignatureVerifier
     * and then launched in a new task; false means the check failed or no activity matched.
     */
    private boolean startUserCenterActivity(String packageName, String activity, int isPreferNoUI) {
        Intent intent = new Intent();
        if (isPreferNoUI == 0) {
            intent.putExtra("token_state", isPreferNoUI);
        }
        intent.setClassName(packageName, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra(TIMESTAMP_KEY, String.valueOf(System.currentTimeMillis()));
        intent.putExtra(APP_ID_KEY, AppConfig.AppSecretHolder.APP_ID);
        // 回调所需的本应用包名、Activity类名和action
        intent.putExtra(PACKAGE_NAME_KEY, appContext.getPackageName());
        intent.putExtra(ACTIVITY_NAME_KEY, TransferStationActivity.class.getCanonicalName());
        intent.putExtra(ACTIVITY_ACTION_KEY, AUTH_CALLBACK_ACTION);
        // This flag only appears in the log line below; the intent carries just the display id.
        int twoDisplay = AppInfoHelper.getAppFlag(appContext);
        // Reads the id of the window manager's default display (for example 0) and sends it as
        // display_id.
        int queryId = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getDisplayId();
        Log.i(TAG, "openUserCenter: 两个屏幕:" + twoDisplay + "," + queryId);
        intent.putExtra(DISPLAY_ID_KEY, queryId);
        boolean verify = SignatureVerifier.verify(appContext, intent);
        if (!verify) {
            LogUtil.d(TAG, "App Signature : " + verify);
            return false;
        }

        try {
            // setFlags replaces every flag with this pair, the same values added earlier. NEW_TASK
            // is required because the launch goes through the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // No request code is attached to this launch, so the reply reaches onActivityResult
            // only if something calls it with this object's requestCode.
            ActivityLauncher.launch(appContext, intent);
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
                int isPreferNoUI = userCenterService.getMode();
                String packageName = userCenterService.getPackageName();
                String activityName = userCenterService.getActivityName();
                String state = userCenterService.getToken();

                // Mode 1 means the service already holds a token; any other value sends the user
                // to the reported activity.
                if (isPreferNoUI == 1) {    //静默模式
                    handleToken(packageName, activityName, state);
                } else {
                    launchSso(packageName, activityName, state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Unbinds through the application context that bound it, even after an exception.
                appContext.getApplicationContext().unbindService(serviceConnection);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "Service disconnect");
        }
    }

    /**
     * state is "token&scope". An empty state returns silently. A leading "&" relaunches once with
     * token_state 0, and after a rebind it reports onCancel instead.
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
        // For example, "abc&profile" gives token "abc" and scope "profile"; only the token is sent
        // to the server.
        String token = strings[0];
        // "abc&" or "abc" splits into one element, leaving scope null.
        String scope = strings.length > 1 ? strings[1] : null;

        Log.i(TAG, "handleVR# scope:" + scope);
        // The outcome of the token exchange reaches the same callback that login stored.
        serverManager.author(appContext.getApplicationContext(), token, callback);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Results with another request code are ignored.
        if (reqCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A reply that fails verification is dropped without notifying the callback.
                if (SignatureVerifier.verify(this.appContext, accountInfo, data)) {
                    String error = data.getStringExtra("error");
                    if (error == null) {
                        error = data.getStringExtra("error_type");
                    }
                    LogUtil.d(TAG, "error: " + error);
                    if (error != null) {
                        // "access_denied" and "OAuthAccessDeniedException" both count as a user
                        // cancel.
                        if ((error.equals("access_denied")) || error.equals("OAuthAccessDeniedException")) {
                            LogUtil.d(TAG, "LoginBackup canceled by user.");
                            callback.onCancel();
                        } else {
                            String description = data.getStringExtra("error_description");
                            if (description != null) {
                                // For example, "server_error" plus "timeout" becomes
                                // "server_error:timeout".
                                error = error + ":" + description;
                            }
                            LogUtils.d(TAG, "LoginBackup failed message : " + error);
                            callback.onPicoException(new PicoDialogException(error, resultCode, description));
                        }
                    } else {
                        Bundle values = data.getExtras();
                        String userToken = values.getString("user_token");
                        String scope = values.getString("scope");
                        LogUtil.d(TAG, "authorizeCallBack scope: " + scope);
                        // An empty user_token only writes a log line; the callback gets nothing.
                        if (!TextUtils.isEmpty(userToken)) {
                            if (loadingListener != null) {
                                loadingListener.showLoading();
                            }
                            serverManager.author(appContext.getApplicationContext(), userToken, callback);
                        } else {
                            LogUtils.d(TAG, "Failed to receive user token by SSO");
                        }
                    }

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    LogUtil.d(TAG, "LoginBackup failed: " + data.getStringExtra("error"));
                    // A cancel with data is reported as an error, with error_code defaulting to
                    // -1.
                    callback.onPicoException(new PicoDialogException(data.getStringExtra("error"), data.getIntExtra("error_code", -1), data.getStringExtra("failing_url")));
                } else {
                    LogUtils.d(TAG, "LoginBackup canceled by user.");

                    // retry only once
                    if (hasRetried) {
                        return;
                    }

                    // The flag is set before rebinding, so a second data-less cancel stops here
                    // and an "&"-prefixed state makes handleToken report onCancel.
                    hasRetried = true;
                    bindSsoService(appContext);
                }

            }
        }
    }

    @Override
    public boolean login(int requestCode, LoginCallback callback) {
        // The request code and callback are replaced on each call. A false bind result is reported
        // through the new callback and also returned.
        this.requestCode = requestCode;
        this.callback = callback;
        boolean result = bindSsoService(appContext);
        if (!result) {
            this.callback.onPicoException(new PicoException(INSTALL_HINT));
        }
        return result;
    }
}
