/*
 * Connects a Unity game to the login and payment SDK and sends each result back to the Unity
 * object "PicoPayment" as a string through UnityPlayer.UnitySendMessage. Unity calls init first,
 * which stores the player activity and creates the one payment callback that pay and queryOrder
 * share. Login work goes through a Login object created lazily from the stored activity's
 * application context, so authSSO and getUserAPI also depend on init having run. When Unity
 * forwards an activity result as JSON, authCallback rebuilds the request code, result code and
 * optional Intent and passes them to Login.
 */
package com.cyvarel.loginpaysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInterface {

    /**
     * Created on the first authSSO or getUserAPI call and then reused; while it is still null,
     * authCallback ignores incoming results.
     */
    private Login mLogin;
    /**
     * Set only by the first init call; later init calls with a different activity keep the first
     * one.
     */
    private Activity mUnityPlayerActivity;

    /**
     * The one callback passed to every pay and queryOrder call, so all payment and query results
     * reach Unity through paySendMessage.
     */
    private PaySdkCallbackImpl mMyPaySdkCallBack;

    /**
     * Keys read from the JSON string Unity hands to authCallback.
     */
    private static final String RESULT_CODE = "resultCode";
    private static final String REQUEST_CODE = "requestCode";

    /**
     * Keys of the JSON object paySendMessage builds for Unity.
     */
    private static final String CODE = "code";
    private static final String MSG = "msg";

    private static final String IS_SUCCESS = "isSuccess";

    private static final String OPEN_ID = "open_id";
    private static final String USER_TOKEN = "user_token";
    private static final String ERROR_TYPE = "error_type";
    private static final String SCOPE = "scope";
    private static final String ERROR = "error";
    private static final String ERROR_DESCRIPTION = "error_description";

    private static final String RET_CODE = "ret_code";
    private static final String RET_MSG = "ret_msg";

    private static final String EXCEPTION = "exception";
    private static final String CANCEL = "cancel";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String REFRESH_TOKEN = "refresh_token";

    private static final String TAG = "UnityInterface";

    public class PaySdkCallbackImpl implements PaySdkCallBack {

        @Override
        public void callback(String code, String msg) {
            paySendMessage(code, msg);
        }

        @Override
        public void exceptionCallBack(String errorMsg) {
            // Exceptions are reported under the fixed code "14004" with the error text as msg, so
            // Unity handles them through the same callback as normal results.
            paySendMessage("14004", errorMsg);
        }
    }

    public void pay(String orderParams){
        // PayOrder.parse turns the string Unity sends into an order, and PicoPay is built from the
        // activity stored by init.
        PayOrder order = PayOrder.parse(orderParams);
        PicoPay.getInstance(this.mUnityPlayerActivity).pay(order, mMyPaySdkCallBack);
    }

    public void queryOrder(String orderNum) {
        PicoPay.getInstance(this.mUnityPlayerActivity).queryOrders(orderNum, mMyPaySdkCallBack);
    }

    //unity接入方式的初始化函数
    public void init(Activity unityPlayerActivity) {
        // The first activity stored wins.
        if (this.mUnityPlayerActivity == null) {
            this.mUnityPlayerActivity = unityPlayerActivity;
        }
        // Runs on every init call, but initPay creates the callback only once.
        initPay();
    }

    private void initAuthConfig() {
        if (mLogin == null) {
            // Built from the application context of the activity that init stored, so this throws
            // NullPointerException if init was never called.
            mLogin = new Login(mUnityPlayerActivity.getApplicationContext());
        }
    }

    private void initPay() {
        if (mMyPaySdkCallBack == null) {
            mMyPaySdkCallBack = new PaySdkCallbackImpl();
        }
    }

    /**
     * Builds {"code":code,"msg":msg} and sends it to PicoPayment.QueryOrPayCallback; for example,
     * exceptionCallBack("timeout") sends {"code":"14004","msg":"timeout"}. If put fails, the
     * object is still sent with whatever fields were already added.
     */
    public void paySendMessage(String code, String msg) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(CODE, code);
            jo.put(MSG, msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("PicoPayment", "QueryOrPayCallback", jo.toString());
    }

    //用户sso登录
    public void authSSO() {
        initAuthConfig();
        // Each login gets a new UnityLoginCallback, which reports to PicoPayment.LoginCallback.
        mLogin.login(new UnityLoginCallback(this));
    }

    /**
     * 获取用户信息的api
     */
    public void getUserAPI() {
        initAuthConfig();
        mLogin.getUserInfo(new UnityUserInfoCallback(this));
    }

    //unity回调安卓activity, 到此参数解析,并回调给authorizeCallBack
    public void authCallback(String activityForResultData) {
        LogUtil.d(TAG, "activityForResultData : " + activityForResultData);
        // The result is dropped when login was never initialised or the string is null or empty.
        if (mLogin != null && !TextUtils.isEmpty(activityForResultData)) {
            ActivityResultData data = parseActivityJsonData(activityForResultData);
            LogUtil.d(TAG, "Intent data : " + data.toString());
            mLogin.authorizeCallBack(data.getRequestCode(), data.getResultCode(), data.getIntent());
        }
    }

    /**
     * Builds an Intent only if error, error_type, error_description, user_token or scope is
     * non-empty. Each error field is added only when non-empty, but user_token and scope always go
     * into the extras, as "" when absent. The request and result codes default to 0. Example:
     * {"requestCode":5,"resultCode":-1,"user_token":"t"} gives 5, -1 and an Intent with user_token
     * "t" and scope "". Malformed JSON is caught and yields codes 0 with a null Intent.
     */
    private ActivityResultData parseActivityJsonData(String activityForResultData) {
        ActivityResultData activityResultData = new ActivityResultData();
        try {
            Bundle bundle = new Bundle();
            JSONObject jo = new JSONObject(activityForResultData);

            String error = jo.optString(ERROR);
            String errorType = jo.optString(ERROR_TYPE);
            String errorDescription = jo.optString(ERROR_DESCRIPTION);
            String userToken = jo.optString(USER_TOKEN);
            String scope = jo.optString(SCOPE);

            Intent intent = null;
            if (!TextUtils.isEmpty(error) || !TextUtils.isEmpty(errorType)
                    || !TextUtils.isEmpty(errorDescription) || !TextUtils.isEmpty(userToken)
                    || !TextUtils.isEmpty(scope)) {
                intent = new Intent();
                if (!TextUtils.isEmpty(error)) {
                    intent.putExtra(ERROR, error);
                }

                if (!TextUtils.isEmpty(errorType)) {
                    intent.putExtra(ERROR_TYPE, errorType);
                }

                if (!TextUtils.isEmpty(errorDescription)) {
                    intent.putExtra(ERROR_DESCRIPTION, errorDescription);
                }

                bundle.putString(USER_TOKEN, jo.optString(USER_TOKEN));
                bundle.putString(SCOPE, jo.optString(SCOPE));
                intent.putExtras(bundle);
            }

            activityResultData.setRequestCode(jo.optInt(REQUEST_CODE));
            activityResultData.setResultCode(jo.optInt(RESULT_CODE));
            activityResultData.setIntent(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activityResultData;
    }

    /**
     * Holds the three values an activity result carries, in the order authorizeCallBack takes
     * them.
     */
    private static class ActivityResultData {
        private int requestCode;
        private int resultCode;
        private Intent intent;

        public Intent getIntent() {
            return intent;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public void setIntent(Intent data) {
            this.intent = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        @Override
        public String toString() {
            return "ActivityForResultData{" +
                    "requestCode=" + requestCode +
                    ", resultCode=" + resultCode +
                    ", intent=" + intent +
                    '}';
        }
    }

}
