/*
 * Keeps one login token in its own auth preferences file. Being logged in only means that some
 * token, even an empty one, is stored, and logout clears the whole file.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthManager {

    private static final String PREF = "auth";
    private static final String KEY_TOKEN = "auth_token";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static void setToken(Context context, String token) {
        // Passing null removes the key, so isLoggedIn then returns false.
        preferences(context)
                .edit()
                .putString(KEY_TOKEN, token)
                .apply();
    }

    public static String getToken(Context context) {
        return preferences(context).getString(KEY_TOKEN, null);
    }

    public static boolean isLoggedIn(Context context) {
        return getToken(context) != null;
    }

    public static void logout(Context context) {
        preferences(context).edit().clear().apply();
    }
}
