/*
 * Collects static helpers that callers use independently: device and system queries, network
 * checks, keyboard and URL actions, and conversions between strings, numbers and bytes. The class
 * keeps no state apart from one string constant. Each method reads only its arguments, the Context
 * it is given, or platform classes it queries directly.
 */
package com.prirono.bio2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utilities {
    public static final String BASEBAND_VERSION = "gsm.version.baseband";

    public static boolean ValidEmail(String strCheck) {
        return strCheck.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
    }

    public static boolean CheckListEmpty(List<?> list) {
        if (list == null) {
            return true;
        }
        return list.isEmpty();
    }

    public static boolean IsNetworkAvailable(Context c) {
        // Returns false when there is no active network or the active one is not connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) c.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static float GetBatteryLevel(Context context) {
        Intent batteryStatus;
        if (Build.VERSION.SDK_INT >= 33) {
            // A null receiver only fetches the last sticky battery broadcast, so nothing stays
            // registered.
            batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"), 4);
        } else {
            batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
        int level = batteryStatus.getIntExtra("level", -1);
        int scale = batteryStatus.getIntExtra("scale", -1);
        // Level 45 on scale 50 gives 90.0, and if either extra is missing, 50.0 is returned.
        if (level == -1 || scale == -1) {
            return 50.0f;
        }
        return (((float) level) / ((float) scale)) * 100.0f;
    }

    public static String GetCurrentLanguage() {
        return Locale.getDefault().getDisplayLanguage();
    }

    public static String GetCurrentAppVersion(Context con) {
        try {
            return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns null when the package manager cannot find this package name.
            return null;
        }
    }

    public static String GetDeviceId(Context con) {
        return Settings.Secure.getString(con.getContentResolver(), "android_id");
    }

    public static int AndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String GetLocalIpAddress(boolean useIPv4) {
        try {
            // Walks every interface and returns the first non-loopback address of the requested
            // family; no match, or any exception, gives "".
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing affects only IPv6 hex digits, so fe80::1%wlan0 becomes
                        // FE80::1%WLAN0 and, after the zone strip below, FE80::1.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (!isIPv4) {
                                continue;
                            }
                        } else {
                            if (isIPv4) {
                                continue;
                            }
                            // Strip the IPv6 zone suffix ('%')
                            int delim = sAddr.indexOf(37);
                            if (delim >= 0) {
                                return sAddr.substring(0, delim);
                            }
                        }
                        return sAddr;
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static byte[] GetBytesFromFile(File file) {
        // The array length is the file size cast to int, and it is filled by a single read call;
        // any exception, including a missing file, returns null.
        byte[] bytes = new byte[((int) file.length())];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void HideIME(Context con) {
        InputMethodManager imm = (InputMethodManager) con.getSystemService("input_method");
        // An Activity supplies its decor view's window token to hide the keyboard, while other
        // contexts fall back to toggleSoftInput.
        if (con instanceof Activity) {
            imm.hideSoftInputFromWindow(((Activity) con).getWindow().getDecorView().getWindowToken(), 0);
        } else {
            imm.toggleSoftInput(2, 0);
        }
    }

    public static String GetDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: manufacturer "maker" with model "maker Z5" gives "Maker
        // Z5", and with model "Z5" also gives "Maker Z5".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        }
        return Character.toUpperCase(first) + s.substring(1);
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command and keeps only the first output line. Empty output
            // gives "Unknown", an IOException gives null, and any other Throwable is rethrown
            // after the reader is closed.
            input = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("getprop " + propName).getInputStream()), 1024);
            line = input.readLine();
            try {
                input.close();
            } catch (IOException ex) {
                Log.e("TEst", "Exception while closing InputStream", ex);
            }
            if (TextUtils.isEmpty(line)) {
                return "Unknown";
            }
            return line;
        } catch (IOException e) {
            Log.e("TEst", "Unable to read sysprop " + propName, e);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex2) {
                    Log.e("TEst", "Exception while closing InputStream", ex2);
                    return null;
                }
            }
            return null;
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex3) {
                    Log.e("TEst", "Exception while closing InputStream", ex3);
                }
            }
            throw th;
        }
    }

    public static String byteArrayToPrintableHexString(byte[] arr) {
        StringBuilder builder = new StringBuilder();
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            // Formats each byte as two upper-case hex digits and a space, treating it as unsigned,
            // so {10, -1} gives "0A FF ".
            builder.append(String.format("%02X ", new Object[]{Byte.valueOf(arr[i])}));
        }
        return builder.toString();
    }

    private void Vibration(Context con, long miliscond) {
        Vibrator v = (Vibrator) con.getSystemService("vibrator");
        // Vibrates for the given number of milliseconds only if the hardware reports a vibrator.
        if (v.hasVibrator()) {
            v.vibrate(miliscond);
        }
    }

    /**
     * Null gives -2 and a blank string gives 0; otherwise the trimmed text is parsed, so " 42 "
     * gives 42 and non-numeric text throws NumberFormatException.
     */
    public static int Object2int(Object strNumber) {
        if (strNumber == null) {
            return -2;
        }
        String strNumber2 = strNumber.toString().trim();
        if (strNumber2.length() < 1) {
            return 0;
        }
        return Integer.valueOf(strNumber2).intValue();
    }

    /**
     * Never returns null, because null input or a toString that throws gives "".
     */
    public static String Object2Str(Object obj) {
        if (obj == null) {
            return "";
        }
        try {
            return obj.toString();
        } catch (Exception e) {
            Log.e("GreenHouse", e.toString());
            return "";
        }
    }

    public static void openURL(Context context, String strurl) {
        // Hands the URL to whatever activity handles ACTION_VIEW; with none installed,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(strurl)));
    }
}
