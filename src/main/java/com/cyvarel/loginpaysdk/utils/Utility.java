/*
 * Static helpers used across the SDK: request signing and verification, parsing server JSON and
 * URL query strings into Bundles, reading app keys from LPConfigure or manifest meta-data, and
 * querying device, package and system-property details. createSign and the three validateSign
 * overloads share one canonical form: keys sorted, null values skipped, each value URL-encoded as
 * UTF-8, pairs joined by '&', then hashed with HashUtil.hashString. Most methods catch their own
 * exceptions and return an empty string, null, false or an empty Bundle instead of throwing, so
 * callers must check for those values.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.LPConfigure;
import com.cyvarel.loginpaysdk.config.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    private final static String TAG = "Utility";

    private static String sn = "";

    private static final String PROP_SERIALNO = "ro.serialno";




    /**
     * Checks the permission against this app's own package name. It answers whether the calling
     * app holds the permission, not whether any other package does.
     */
    public static boolean checkPermissions(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mutates the caller's map: app_secret is added and any signature entry is removed before
     * signing, so the map still holds the secret afterwards. Returns null for a null or empty map.
     */
    public static String createSign(Map<String, Object> signParameter, String secretKey) throws UnsupportedEncodingException {
        if (signParameter == null || signParameter.size() == 0) {
            return null;
        }
        signParameter.put("app_secret", secretKey);
        signParameter.remove("signature");
        String sign = "";
        String[] keys = new String[signParameter.size()];
        int index = 0;
        for (String key : signParameter.keySet()) {
            keys[index] = key;
            ++index;
        }
        // keys are signed in sorted order
        Arrays.sort(keys);
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            String key = keys[i];
            if (signParameter.get(key) != null) {
                // Null values are skipped, so a key mapped to null signs the same as an absent
                // key. Example: {b=2, a="x y"} with secret s sorts to a, app_secret, b and builds
                // a=x+y&app_secret=s&b=2 before hashing.
                sign += key + "=" + URLEncoder.encode(signParameter.get(key).toString(), "utf-8") + "&";
            }
        }
        // Drops the single trailing '&'. If every value was null, the string stays empty and the
        // empty string is what gets hashed.
        if (sign.endsWith("&")) {
            sign = sign.substring(0, sign.length() - 1);
        }
        return HashUtil.hashString(sign);
    }

    /**
     * Input without a '{' returns null. ret_code is read as a string and then parsed, so a missing
     * or non-numeric code throws NumberFormatException; the catch below turns that into a null
     * return.
     */
    public static Bundle decodeJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString) || jsonString.indexOf("{") < 0) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Bundle bundle = new Bundle();
            int rntCode = Integer.valueOf(jsonObject.optString("ret_code"));
            LogUtil.i(TAG, "code= " + rntCode);
            // On success, only the five token fields from data are copied and ret_code is not
            // stored. On failure, only ret_code and ret_msg are stored, so callers can tell the
            // cases apart by which keys exist.
            if (rntCode == 0) {
                // getJSONObject throws when data is absent or is not an object, which also ends in
                // a null return.
                JSONObject data = jsonObject.getJSONObject("data");
                bundle.putString("open_id", data.optString("open_id"));
                bundle.putString("expires_in", data.optString("expires_in"));
                bundle.putString("access_token",data.optString("access_token"));
                bundle.putString("refresh_token",data.optString("refresh_token"));
                bundle.putString("signature",data.optString("signature"));
            } else {
                String rntMsg = jsonObject.optString("ret_msg");
                bundle.putString("ret_code", rntCode+"");
                bundle.putString("ret_msg", rntMsg);
            }
            return bundle;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Splits on '&' and then on '=', decoding each side as UTF-8. A pair without '=' maps to an
     * empty string, and text after a second '=' is dropped. Later duplicates overwrite earlier
     * ones, and null input gives an empty Bundle. Example: "a=1&b&c=x=y" gives a→1, b→"", c→x.
     */
    public static Bundle decodeUrl(String url) {
        Bundle params = new Bundle();
        if (null != url) {
            String array[] = url.split("&");
            for (String a : array) {
                String[] s = a.split("=");
                try {
                    params.putString(URLDecoder.decode(s[0], "UTF-8"), s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return params;
    }

    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 11dp at density 1.5
        // is 16.5, plus 0.5 gives 17.
        return (int) (dipValue * scale + 0.5f);
    }

    public static String generateGUID() {
        // Produces 32 hex characters: a random UUID with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Builds "manufacturer-model_release" followed by a fixed SDK suffix. The context argument is
     * not read.
     */
    public static String generateUA(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(android.os.Build.MANUFACTURER).append("-").append(android.os.Build.MODEL);
        sb.append("_").append(android.os.Build.VERSION.RELEASE).append("_picosdk_0031405000_android");
        return sb.toString();
    }

    /**
     * Uses the same device fields as generateUA, laid out with double-underscore separators. Any
     * whitespace in the fixed id would be replaced by '_'.
     */
    public static String generateUAAid(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(android.os.Build.MANUFACTURER)
                .append("-").append(android.os.Build.MODEL);

        String appid = "0031405000";
        sb.append("__picosdk__");
        try {
            sb.append(appid.replaceAll("\\s+", "_"));
        } catch (Exception e) {
            sb.append("unknown");
        }
        sb.append("__android__").append("android").append(android.os.Build.VERSION.RELEASE);
        return sb.toString();
    }

    /**
     * Reads this app's "key" string meta-data. Returns null when that entry is missing. Returns ""
     * when the lookup throws, for example when the manifest has no meta-data at all and metaData
     * is null.
     */
    public static String getAppKey(Context context) {
        String appKey = "";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                appKey = ai.metaData.getString("key");
                if (appKey == null) {
                    LogUtil.e("Utility-Key", "Could not read NEST_APPKEY meta-data from AndroidManifest.xml.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appKey;
    }

    public static String getAppKey(Context context, String metaKey) {
        String keyValue = "";
        // a key configured through LPConfigure takes priority over the manifest meta-data
        if(!TextUtils.isEmpty(LPConfigure.checkKey(metaKey))){
            return LPConfigure.checkKey(metaKey);
        }

        // The manifest value is read with get and toString, so non-string meta-data such as
        // numbers also works, and it is trimmed. A missing entry or a failed lookup returns "".
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null) {
                Object value = ai.metaData.get(metaKey);
                if(value!=null){
                    keyValue = value.toString();
                }
                if (keyValue == null) {
                    LogUtils.e("Utility-Key", "Could not read "+metaKey+" meta-data from AndroidManifest.xml.");

                } else {
                    return keyValue.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return keyValue;
    }

    public static String getCountryCode(Context context) {
        // Returns the raw Settings.Global string stored under this key, or null when it is unset.
        return Settings.Global.getString(context.getContentResolver(), "user_settings_initialized");
    }


    public static String getDate() {
        Date currentTime = new Date();
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // threads. It uses the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtil.i(TAG, "time = " + formatter.format(currentTime));
        return formatter.format(currentTime);
    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted, when the device id is null, or when the
     * call throws; a SecurityException from newer Android versions is absorbed by the catch.
     */
    public static String getDeviceIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (!checkPermissions(context, android.Manifest.permission.READ_PHONE_STATE)) {
                LogUtil.e(TAG, "READ_PHONE_STATE permission should be added into AndroidManifest.xml.");
                return "";
            }
            imei = tm.getDeviceId();
            if(imei == null){
                imei = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imei;
    }

    /**
     * Returns null instead of throwing when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flag) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Tries the forced product-name property first, then the vendor one, and falls back to
     * Build.PRODUCT when both are empty.
     */
    public static String getProductName() {
        String value = DeviceUtils.getSystemProperty("persist.pxr.product.forcename", "");
        if (TextUtils.isEmpty(value)) {
            value = DeviceUtils.getSystemProperty("pxr.vendorhw.product.name", "");
        }
        return TextUtils.isEmpty(value) ? android.os.Build.PRODUCT : value;
    }

    /**
     * Uses the vendor model property when set, otherwise Build.MODEL.
     */
    public static String getModelName() {
        String value = DeviceUtils.getSystemProperty("pxr.vendorhw.product.model", "");
        return TextUtils.isEmpty(value) ? android.os.Build.MODEL : value;
    }

    public static void getNTPTime(TimeCallback callback) {
        NtpUtil.getNTPTimeAsync(callback);
    }

    /**
     * Runs the getprop shell command and returns only the first line of its output. Returns null
     * when there is no output or on IOException. The finally block closes the reader and destroys
     * the process on every path.
     */
    public static String getProperties() {
        String line = null;
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        BufferedReader br = null;
        try {
            proc = runtime.exec("getprop pico");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            line = br.readLine();
            if (line != null) {
                LogUtil.w(TAG, "getprop pico: " + line);
            } else
                return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (proc != null) {
                proc.destroy();
            }
        }
        return line;
    }

    public static String getSN() {
        return Build.SERIAL;
    }

    /**
     * Hashes only the first certificate whose bytes are non-null. Returns null when the package is
     * not installed or no certificate yields bytes.
     */
    public static String getSign(Context context, String packageName) {

        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (int j = 0; j < pi.signatures.length; j++) {
                byte[] app_sign = pi.signatures[j].toByteArray();
                if (app_sign != null) {
                    return HashUtil.hashBytes(app_sign);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return null;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection; the static method
     * ignores the receiver argument. An empty result or any reflection failure yields def.
     */
    public static String getSystemProperties(String propsName, String def) {
        try {
            Class build = Class.forName("android.os.SystemProperties");
            Method get = build.getMethod("get", String.class, String.class);
            String result = (String) get.invoke(build, propsName, def);
            if (TextUtils.isEmpty(result)) {
                result = def;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return def;
    }

    public static long getTime() {
        return NtpUtil.getTime();
    }

    public static String getTimeStamp() {
        return System.currentTimeMillis() + "";
    }

    public static boolean isChineseLocale(Context context) {
        // Defaults to true, so a failure reading the configuration counts as Chinese.
        boolean inChina = true;
        try {
            Locale locale = context.getResources().getConfiguration().locale;
            // Locale.equals needs an exact match: zh_CN, zh and zh_TW match, but zh_HK does not.
            inChina = Locale.CHINA.equals(locale) || Locale.CHINESE.equals(locale) || Locale.SIMPLIFIED_CHINESE.equals(locale) || Locale.TAIWAN.equals(locale);
        } catch (Exception e) {
        }
        return inChina;
    }

    public static Boolean isPicoVersionSupportNewPay(Context context) {

        Intent iIntent = new Intent("com.cyvarel.action.sdkidentity");
        iIntent.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager manager = context.getPackageManager();
        // Finds every service that answers the identity action with the default category and reads
        // the versionCode of its package.
        List<ResolveInfo> list = manager.queryIntentServices(iIntent, 0);
        if (list == null || list.isEmpty()) {
            return false;
        }
        int versionCode = 0;
        // When several services match, the last one resolved decides the result. A failed lookup
        // keeps the previous value, which starts at 0, and the threshold is 1920 or higher.
        for (ResolveInfo info : list) {
            if (info.serviceInfo != null
                    && info.serviceInfo.applicationInfo != null
                    && !TextUtils.isEmpty(info.serviceInfo.applicationInfo.packageName)) {

                String packageName = info.serviceInfo.applicationInfo.packageName;
                try {
                    versionCode = context.getPackageManager()
                            .getPackageInfo(packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return versionCode >= 1920;
    }

    /**
     * True only when the package is installed with FLAG_SYSTEM set. A missing package gives false
     * through getPackageInfo's null return.
     */
    public static boolean isSystemApp(Context context, String basePackageName) {
        boolean ret = false;
        PackageInfo pInfo = getPackageInfo(context, basePackageName, 0);
        if (pInfo != null && (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Opens url with ACTION_VIEW in a new task, passing this app's package name and the extras in
     * b. If no activity handles the URI, the call does nothing.
     */
    public static void openUserCenterActivity(Context context, String url, Bundle b) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("userCenter_appPackage", context.getPackageName());
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(b);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

    }

    /**
     * Only the query part is decoded. A URI without a query gives an empty Bundle through
     * decodeUrl's null check, and so does a URI that fails to parse.
     */
    public static Bundle parseUri(String url) {
        try {
            URI uri = new URI(url);
            return decodeUrl(uri.getQuery());
        } catch (Exception e) {
            return new Bundle();
        }
    }

    public static Bundle parseUrl(String url) {
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    public static String safeString(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Adds signKey/signValue so that pair enters the signed string. It then stores the hash as
     * signature and removes signKey, returning the same map it mutated. Any earlier entry under
     * signKey is lost as well.
     */
    public static LinkedHashMap<String, Object> validateSign(LinkedHashMap<String, Object> signParameter, String signKey, String signValue) throws UnsupportedEncodingException {
        signParameter.put(signKey, signValue);

        String sign = "";
        String[] keys = new String[signParameter.size()];
        int index = 0;
        for (String key : signParameter.keySet()) {
            keys[index] = key;
            ++index;
        }
        Arrays.sort(keys);
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            String key = keys[i];
            // These three keys never enter the signed string, so their values do not affect the
            // signature.
            if ("signature".equals(key)) {
                continue;
            }
            if ("username".equals(key)) {
                continue;
            }
            if ("password".equals(key)) {
                continue;
            }
            if (signParameter.get(key) != null) {
                sign += key + "=" + URLEncoder.encode(signParameter.get(key).toString(), "utf-8") + "&";
            }
        }
        if (sign.endsWith("&")) {
            sign = sign.substring(0, sign.length() - 1);
        }
        signParameter.put("signature", HashUtil.hashString(sign));

        signParameter.remove(signKey);
        return signParameter;
    }

    /**
     * Takes the expected value from signature and removes it from the caller's map. It then
     * rebuilds the canonical string over the remaining entries and compares hashes. Returns false
     * for a null map, an empty map or a map with no signature.
     */
    public static boolean validateSign(Map<String, Object> signParameter) {
        if (signParameter == null || signParameter.size() == 0 || signParameter.get("signature") == null) {
            return false;
        }
        String signature = signParameter.get("signature").toString();
        signParameter.remove("signature");
        String sign = "";
        String[] keys = new String[signParameter.size()];
        int index = 0;
        for (String key : signParameter.keySet()) {
            keys[index] = key;
            ++index;
        }
        Arrays.sort(keys);
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            try {
                String key = keys[i];
                if (signParameter.get(key) != null) {
                    sign += key + "=" + URLEncoder.encode(signParameter.get(key).toString(), "utf-8") + "&";
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        if (sign.endsWith("&")) {
            sign = sign.substring(0, sign.length() - 1);
        }
        return HashUtil.hashString(sign).equals(signature);
    }

    /**
     * Copies every top-level key of the JSON object, adds the secret from AppConfig, then checks
     * through the map overload. The check passes only when the signature was computed with that
     * secret in the string.
     */
    public static boolean validateSign(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        Map<String, Object> tmp = new HashMap<>();
        try {
            while (iterator.hasNext()) {
                String k = iterator.next();
                // JSON nulls come back as JSONObject.NULL rather than Java null, so they are not
                // skipped and are signed as the text "null".
                tmp.put(k, jsonObject.opt(k));
            }
            tmp.put("app_secret", AppConfig.AppSecretHolder.appSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validateSign(tmp);
    }

}
