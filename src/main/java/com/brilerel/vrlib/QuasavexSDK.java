package com.brilerel.vrlib;

import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK entry points for the engine: the platform's int configs, the HMD the pvr service drives,
 * the once-shown flags and the native portal init.
 */
public class QuasavexSDK {
    private static final Map<String, Boolean> showFlags = new HashMap<>();

    /** The platform's int config at index, from the pvr.sdk.config.<index> property; 0 when unset. */
    public static int GetIntConfig(int index) {
        return SystemProperties.getInt("pvr.sdk.config." + index, 0);
    }

    public static boolean isHmdExist() {
        return PvrClient.mManager != null && PvrClient.mManager.hmdIsExist() == 1;
    }

    public static int getHmdScreenBrightness() {
        return PvrClient.mManager == null ? 0 : PvrClient.mManager.hmdGetScreenBrightness();
    }

    public static boolean setHmdScreenBrightness(int brightness) {
        return PvrClient.mManager != null && PvrClient.mManager.hmdSetScreenBrightness(brightness) != 0;
    }

    public static synchronized boolean getShowFlag(String name) {
        Boolean flag = showFlags.get(name);
        return flag != null && flag;
    }

    public static synchronized void setShowFlag(String name, boolean flag) {
        showFlags.put(name, flag);
    }

    public static native void nativeInitPortalSdk(int flags);
}
