package com.cyvarel.loginpaysdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class NetWorkHelper {

    public static boolean hasInternetPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }
}
