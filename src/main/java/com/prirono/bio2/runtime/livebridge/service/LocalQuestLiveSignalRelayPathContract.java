/*
 * Resolves the path of the live signal relay JSON file, as a string or a File, from a
 * caller-supplied candidate or else the fixed default path.
 */
package com.prirono.bio2.runtime.livebridge.service;

import java.io.File;

public final class LocalQuestLiveSignalRelayPathContract {
    public static final String RELAY_PATH_INTENT_EXTRA = "prirono.liveSignalRelayPath";
    public static final String DEFAULT_DEVICE_RELAY_PATH = "/sdcard/Download/PriroNo/runtime/live-signal-relay.json";

    private LocalQuestLiveSignalRelayPathContract() {}

    public static String resolveRelayPath(String candidate) {
        // A null or whitespace-only candidate falls back to the default; " /a.json " becomes
        // "/a.json".
        if (candidate != null && candidate.trim().length() > 0) {
            return candidate.trim();
        }
        return DEFAULT_DEVICE_RELAY_PATH;
    }

    public static File resolveRelayFile(String candidate) {
        return new File(resolveRelayPath(candidate));
    }
}
