package com.brilerel.vrlib;

/**
 * Platform choices of the SDK. A phone driving an HMD has no system pvr service, so there the
 * client library's Java service is used.
 */
public class VRConfigUtils {
    public static boolean isPhoneHmdMode() {
        return VRDataUtils.isPhoneHmdTypeProperties();
    }

    public static boolean isJavaService() {
        return isPhoneHmdMode();
    }
}
