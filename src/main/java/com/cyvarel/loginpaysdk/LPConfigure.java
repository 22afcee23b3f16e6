package com.cyvarel.loginpaysdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys an app sets in code instead of its manifest's meta-data (see Utility.getAppKey).
 */
public class LPConfigure {
    private static final Map<String, String> keys = new HashMap<>();

    public static synchronized void setKey(String metaKey, String value) {
        keys.put(metaKey, value);
    }

    /**
     * The value set for metaKey, or null.
     */
    public static synchronized String checkKey(String metaKey) {
        return keys.get(metaKey);
    }
}
