/*
 * Holds an access token, refresh token, open ID and expiry value after authentication. It can be
 * built from a Bundle, from a server JSON reply that wraps its data under ret_code and data, or
 * from flat JSON. All these paths fill the object through the same setters. setExpiresIn skips
 * empty or "0" values, so the expiry then stays 0. The two-argument constructor stores an absolute
 * time in milliseconds, while the parse paths store the expires_in number as given.
 */
package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.utils.LogUtil;
import com.cyvarel.loginpaysdk.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来保存登录认证之后得到的access token和openID，以及token的过期时间
 */
public class AccessInfo {
    public static final String KEY_EXPIRES_IN = "expires_in";

    public static final String KEY_ACCESS_TOKEN = "access_token";

    public static final String KEY_OPEN_ID = "open_id";

    public static final String KEY_REFRESH_TOKEN = "refresh_token";

    /**
     * Stays 0 unless setAccessTime is called; no parse path sets it.
     */
    private long mAccessTime = 0;
    private String mAccessToken = "";
    private long mExpiresTime = 0;

    private String mRefreshToken = "";
    private String mOpenId = "";

    public AccessInfo() {
    }

    /**
     * Example: with expires_in "7200" at current time T, the expiry becomes T + 7,200,000 ms. A
     * non-numeric value throws NumberFormatException, and a null value leaves the expiry at the
     * current time.
     */
    public AccessInfo(String access_token, String expires_in) {
        mAccessToken = access_token;
        mExpiresTime = System.currentTimeMillis();
        if (expires_in != null) {
            mExpiresTime = mExpiresTime + Long.parseLong(expires_in) * 1000;
        }
    }

    @Deprecated
    public AccessInfo(String sourceData) {
        // Parses only strings that contain "{". It reads the token keys at the top level, and
        // malformed JSON leaves the empty defaults in place.
        if (sourceData != null && sourceData.indexOf("{") >= 0) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(sourceData);
                setAccessToken(jsonObject.optString(KEY_ACCESS_TOKEN));
                setExpiresIn(jsonObject.optString(KEY_EXPIRES_IN));
                setRefreshToken(jsonObject.optString(KEY_REFRESH_TOKEN));
                setOpenId(jsonObject.optString(KEY_OPEN_ID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the default when the bundle is null or the key is missing.
     */
    private static String getString(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            String result = bundle.getString(key);
            if (result != null) {
                return result;
            }
        }
        return defaultValue;
    }

    /**
     * 解析response的access token
     *
     * @param accessTokenBundle 需要解析的Bundle
     */
    public static AccessInfo parseAccessToken(Bundle accessTokenBundle) {
        // A null bundle returns null, and missing keys become "" instead of null.
        if (accessTokenBundle != null) {
            LogUtil.i("bundle",accessTokenBundle.toString());
            AccessInfo accessInfo = new AccessInfo();
            accessInfo.setAccessToken(getString(accessTokenBundle, KEY_ACCESS_TOKEN, ""));
            accessInfo.setExpiresIn(getString(accessTokenBundle, KEY_EXPIRES_IN, ""));
            accessInfo.setRefreshToken(getString(accessTokenBundle, KEY_REFRESH_TOKEN, ""));
            accessInfo.setOpenId(getString(accessTokenBundle, KEY_OPEN_ID, ""));

            return accessInfo;
        }
        return null;
    }

    /**
     * 解析response的access token
     *
     * @param accessToken 需要解析的Json String
     */
    public static AccessInfo parseAccessToken(String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            // A non-empty string without "{" returns null without trying to parse. Example:
            // {"ret_code":0,"data":{"access_token":"a","expires_in":"3600"}} gives token "a" and
            // an expiry of 3600. A missing data object throws JSONException, which is caught, so
            // the method returns null.
            if (accessToken.indexOf("{") >= 0) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(accessToken);
                    // Only ret_code 0 yields an AccessInfo. A missing or non-numeric ret_code
                    // is treated as non-zero.
                    if(jsonObject.optInt("ret_code", -1) == 0){
                        JSONObject data = jsonObject.getJSONObject("data");
                        AccessInfo accessInfo = new AccessInfo();
                        accessInfo.setAccessToken(data.optString(KEY_ACCESS_TOKEN));
                        accessInfo.setExpiresIn(data.optString(KEY_EXPIRES_IN));
                        accessInfo.setRefreshToken(data.optString(KEY_REFRESH_TOKEN));
                        accessInfo.setOpenId(data.optString(KEY_OPEN_ID));
                        return accessInfo;
                    }else{
                        // For a non-zero ret_code, ret_msg is logged and the method falls through
                        // to return null.
                        LogUtils.i("AccessInfo",jsonObject.optString("ret_msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 解析response的access token
     *
     * @param accessToken 需要解析的Json String
     */
    public static AccessInfo parseAccessTokenForUnity(String accessToken) {
        // Unlike parseAccessToken(String), this reads the keys at the top level and does not check
        // ret_code.
        if (!TextUtils.isEmpty(accessToken)) {
            if (accessToken.indexOf("{") >= 0) {
                try {
                    JSONObject jsonObject = new JSONObject(accessToken);
                    AccessInfo accessInfo = new AccessInfo();
                    accessInfo.setAccessToken(jsonObject.optString(KEY_ACCESS_TOKEN));
                    accessInfo.setExpiresIn(jsonObject.optString(KEY_EXPIRES_IN));
                    accessInfo.setRefreshToken(jsonObject.optString(KEY_REFRESH_TOKEN));
                    accessInfo.setOpenId(jsonObject.optString(KEY_OPEN_ID));
                    return accessInfo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public long getAccessTime() {
        return mAccessTime;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Checks only that the token is non-empty; the expiry time is not considered.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken);
    }

    public void setAccessTime(long accessTime) {
        mAccessTime = accessTime;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public void setExpiresIn(String expiresIn) {
        // An empty value or "0" keeps the previous expiry. Any other value is stored as parsed,
        // with no conversion, and a non-numeric value throws NumberFormatException.
        if (!TextUtils.isEmpty(expiresIn) && !expiresIn.equals("0")) {
            setExpiresTime(Long.parseLong(expiresIn));
        }
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }
}
