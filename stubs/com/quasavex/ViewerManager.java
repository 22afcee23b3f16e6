// Stand-in for the headset viewer service's client (not served here): keeps each eye's screen
// brightness level.
package com.quasavex;

import android.content.Context;

public class ViewerManager {
    private static ViewerManager instance;
    private final int[] levels = {50, 50};

    public static synchronized ViewerManager getInstance(Context context) {
        if (instance == null) instance = new ViewerManager();
        return instance;
    }

    /** The level of each eye, {left, right}. */
    public synchronized int[] getScreenBrightnessLevel() {
        return levels.clone();
    }

    public synchronized void setCurrentScreenBrightnessLevel(int eye, int level) {
        levels[eye] = level;
    }
}
