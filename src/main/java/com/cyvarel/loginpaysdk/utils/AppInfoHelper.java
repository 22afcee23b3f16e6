package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class AppInfoHelper {

    public static int getMainDisplayId(Context context) {
        return Display.DEFAULT_DISPLAY;
    }

    /**
     * The display the headset's shell shows on (its first presentation display), or -1 without one.
     */
    public static int getShellDisplayId(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0].getDisplayId() : -1;
    }

    /**
     * The application's flags (ApplicationInfo.flags).
     */
    public static int getAppFlag(Context context) {
        return context.getApplicationInfo().flags;
    }
}
