package com.cyvarel.loginpaysdk.config;

import android.content.Context;

import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * The app's credentials, from LPConfigure or the manifest's meta-data.
 */
public class AppConfig {
    public static final String META_APP_ID = "pico_app_id";
    public static final String META_APP_SECRET = "pico_app_secret";

    public static void init(Context context) {
        AppSecretHolder.APP_ID = Utility.getAppKey(context, META_APP_ID);
        AppSecretHolder.appSecret = Utility.getAppKey(context, META_APP_SECRET);
    }

    public static class AppSecretHolder {
        public static String APP_ID = "";
        public static String appSecret = "";
    }
}
