/*
 * Fetches the headset serial from the platform SDK and filters out malformed and placeholder
 * values. Only a non-empty result is cached, so a failed or rejected read is retried on the next
 * call.
 */
package com.prirono.bio2.core;

import com.brilerel.aosoperation.SysActivity;

/**
 * Reads and caches the Pico platform serial, rejecting placeholder values.
 */
public final class PicoHeadsetIdentity {
    private static volatile String cached;

    private PicoHeadsetIdentity() {}

    public static String serial() {
        String value = cached;
        if (value != null) return value;

        String result = "";
        try {
            // A missing SDK class shows up as a LinkageError, so it is caught alongside runtime
            // failures.
            result = validSerial(SysActivity.getDeviceSN());
        } catch (RuntimeException | LinkageError ignored) {
            // No serial available; an empty value is returned.
        }
        if (!result.isEmpty()) cached = result;
        return result;
    }

    public static String validSerial(String value) {
        if (value == null) return "";
        String serial = value.trim();
        // Accepts 6 to 80 characters: an alphanumeric first character, then letters, digits, dot,
        // underscore or hyphen. For example, " AB-1234 " is trimmed and kept, while "000000" or
        // "null" give an empty string.
        if (!serial.matches("[A-Za-z0-9][A-Za-z0-9._-]{5,79}")
                || serial.matches("0+")
                || serial.equalsIgnoreCase("unknown")
                || serial.equalsIgnoreCase("unkonwn")
                || serial.equalsIgnoreCase("null")) return "";
        return serial;
    }
}
