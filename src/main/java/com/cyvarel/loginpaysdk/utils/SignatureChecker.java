/*
 * Decides whether an installed package is accepted as a partner app. It fetches the package's
 * signing certificates, hashes each with HashUtil.hashBytes and compares the result against three
 * stored digest strings. When none match, it falls back to Utility.isSystemApp.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public class SignatureChecker {

    /**
     * Each of these is compared with the HashUtil.hashBytes digest of a certificate. They are
     * protected and non-final, so they can be reassigned at run time.
     */
    protected static String primarySignature = "8ddb342f2da5408402d7568af21e29f9";
    protected static String secondarySignature = "a4cd8e7704c52a590dc4c6a0979d2841";
    protected static String tertiarySignature = "175917f72208ead425a36a099db6b3f0";

    private static final String TAG = "c";



    // accepts packages signed with one of the known certificates, or installed as system apps
    public static boolean isPicoApp(Context context, String packageName) {
        // A null or empty name is rejected before any lookup. A package that is not installed also
        // yields false instead of throwing.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return matchesSignature(packageInfo.signatures, primarySignature) || Utility.isSystemApp(context, packageName);
    }

    /**
     * Returns true at the first certificate whose digest equals sign or either of the other two
     * stored digests. A null array or a null expected value gives false.
     */
    private static boolean matchesSignature(Signature[] signs, String sign) {

        if (signs == null || sign == null) {
            return false;
        }

        for (Signature s : signs) {
            String hashSign = HashUtil.hashBytes(s.toByteArray());
            LogUtil.d(TAG, hashSign);
            if (sign.equals(hashSign)) {
                LogUtil.d(TAG, "check pass");
                return true;
            } else if (secondarySignature.equals(hashSign)) {
                LogUtil.d(TAG, "check pass");
                return true;
            } else if (tertiarySignature.equals(hashSign)) {
                LogUtil.d(TAG, "check pass");
                return true;
            }
        }
        return false;
    }

}
