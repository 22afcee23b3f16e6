package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.auth.AccessInfo;

import java.util.concurrent.TimeUnit;

public class PicoAccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_cyvarel_sdk_android";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_REFRESH_TIME = "refresh_time"; //刷新令牌最近更新时间

    private static final String KEY_ACCESS_TIME = "access_time"; //AccessToken 最近更新时间

    private static final String KEY_APP_SECRET = "app_secret"; //应用密钥

    private static int offset = 60 * 1000;//一分钟误差
    public static final long REFRESH_TOKEN_TIME = TimeUnit.MILLISECONDS.convert(14, TimeUnit.DAYS) - offset;//2周

    public static final String TAG="PicoAccessTokenKeeper";


    /**
     * 检查本地token状态, 并回调对应结果
     */
    public static void checkAndAction(Context context, TokenCallback tokenCallback) {
        AccessInfo readToken = readAccessToken(context);
        if (readToken == null || !readToken.isSessionValid()) {
            //token 不存在
            if (tokenCallback != null)
                tokenCallback.onNoToken();
            return;
        }

        /**
         * token有效之刷新
         */
        if (isOverTime4AccessToken(context)) {
            Log.w(TAG, "checkAndAction# go to refresh token");
            if (tokenCallback != null)
                tokenCallback.onNeedRefresh(readToken);
        } else {
            Log.i(TAG, "checkAndAction# access_token available");
            if (tokenCallback != null)
                tokenCallback.onTokenValid(readToken);
        }

    }

    /**
     * 若是这个code错误, 则去清除他
     */
    public static void checkIfNeedClear(Context context, String code) {
        if (context == null)
            return;
        if ("TOKEN_NOT_EXIST".equals(code)) {
            //清除上次token
            clear(context);
        }
    }


    /**
     * 清除缓存token
     */
    public static void clear(Context context) {
        if (context == null)
            return;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();

        Log.w(TAG, "clear# all data");
    }




    /**
     * 返回刷新时间
     */
    public static long getRefreshTokenTime(Context context){
        if(context == null)
            return 0;

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long refreshTimeInMills = pref.getLong(KEY_REFRESH_TIME, 0);
        return refreshTimeInMills;
    }

    //检查 access_token 是否过期
    public static boolean isOverTime4AccessToken(Context context) {
        AccessInfo read = readAccessToken(context);
        long expiresTime = read.getExpiresTime()* 1000L ;
        Log.i(TAG, "isOverTime4AccessToken# "+expiresTime);
        return (Utility.getTime() - read.getAccessTime()) > expiresTime;
    }

    public static AccessInfo readAccessToken(Context context) {
        Log.i(TAG, "readAccessToken# 读取参数");
        AccessInfo token = new AccessInfo();
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

            token.setAccessToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
            token.setOpenId(pref.getString(KEY_OPEN_ID, ""));
            token.setAccessTime(pref.getLong(KEY_ACCESS_TIME, 0));

        }
        return token;
    }

    public static void writeAccessToken(Context context, AccessInfo token) {
        if (context == null || token == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        /**
         * 更新刷新时间
         */
        String oldToken = pref.getString(KEY_REFRESH_TOKEN, "");
        //刷新令牌有效,且发生改变
        if (!TextUtils.isEmpty(token.getRefreshToken()) && (TextUtils.isEmpty(oldToken) ||
                !oldToken.equals(token.getRefreshToken()))) {
            editor.putLong(KEY_REFRESH_TIME, Utility.getTime()-offset);
        }

        editor.putString(KEY_ACCESS_TOKEN, token.getAccessToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        editor.putString(KEY_OPEN_ID, token.getOpenId());
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());

        /**
         * 记录写下token的时间
         */
        editor.putLong(KEY_ACCESS_TIME, Utility.getTime()-offset);
        editor.commit();
    }

    public static interface TokenCallback {
        public void onNoToken();

        public void onTokenValid(AccessInfo info);

        public void onNeedRefresh(AccessInfo info);
    }
}
