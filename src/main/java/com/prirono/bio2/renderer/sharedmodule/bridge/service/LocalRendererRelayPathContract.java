/*
 * Resolves the relay file location: a non-blank override, trimmed, wins, and otherwise the fixed
 * device default is used. It also exposes the key string for an intent extra.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.service;

import java.io.File;

public final class LocalRendererRelayPathContract {
    public static final String RELAY_PATH_INTENT_EXTRA = "prirono.rendererRelayPath";
    public static final String DEFAULT_DEVICE_RELAY_PATH = "/sdcard/Download/PriroNo/runtime/renderer-transport-relay.json";

    private LocalRendererRelayPathContract() {
    }

    public static String resolveRelayPath(String overridePath) {
        // Whitespace-only input also falls back to the default. For example, " /tmp/r.json "
        // returns "/tmp/r.json".
        if (overridePath == null || overridePath.trim().isEmpty()) {
            return DEFAULT_DEVICE_RELAY_PATH;
        }
        return overridePath.trim();
    }

    public static File resolveRelayFile(String overridePath) {
        return new File(resolveRelayPath(overridePath));
    }
}
