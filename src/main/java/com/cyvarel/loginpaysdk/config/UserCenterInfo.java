package com.cyvarel.loginpaysdk.config;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The headset's account app (user center), which signs the user in for every app.
 */
public class UserCenterInfo {
    public static final String PACKAGE_NAME = "com.cyvarel.usercenter";

    public static AccountInfo getAccountInfo(Context context) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return new AccountInfo(PACKAGE_NAME, installed);
    }

    public static class AccountInfo {
        private final String packageName;
        private final boolean installed;

        public AccountInfo(String packageName, boolean installed) {
            this.packageName = packageName;
            this.installed = installed;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isInstalled() {
            return installed;
        }
    }
}
