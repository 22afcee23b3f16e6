package com.cyvarel.loginpaysdk.utils;

import java.lang.reflect.Method;

public class DeviceUtils {

    /**
     * Reads a system property; def when it is unset or cannot be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }
}
