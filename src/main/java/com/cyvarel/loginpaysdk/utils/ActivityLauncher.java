package com.cyvarel.loginpaysdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    /**
     * Starts the activity; an ActivityNotFoundException reaches the caller.
     */
    public static void launch(Context context, Intent intent) {
        LogUtil.d(TAG, "launch " + intent);
        context.startActivity(intent);
    }

    /**
     * Starts the activity; a missing one is only logged.
     */
    public static void startActivity(Context context, Intent intent) {
        try {
            launch(context, intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no activity for " + intent);
        }
    }
}
