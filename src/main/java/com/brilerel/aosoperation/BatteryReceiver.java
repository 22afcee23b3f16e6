/*
 * Forwards Android battery broadcasts to a named Unity object through
 * UnityPlayer.UnitySendMessage. Pvr_StartReceiver stores the target name and registers one shared
 * receiver on the application context for the battery-changed and battery-low actions.
 * Pvr_StopReceiver clears the name and unregisters that receiver. onReceive sends each changed
 * broadcast as a percentage to setBattery, and each low broadcast as a capacity reading to
 * setBatteryLow.
 */
package com.brilerel.aosoperation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BatteryReceiver extends BroadcastReceiver {
    public static final String TAG = "BatteryReceiver";
    /**
     * One instance serves both registering and unregistering, because unregisterReceiver only
     * matches the exact object that was registered.
     */
    static BatteryReceiver receiver = new BatteryReceiver();
    /**
     * Prevents a second registration, so a repeated start only updates the target name and
     * activity.
     */
    static boolean registered = false;
    static Activity activity = null;
    static String unityObjectName = "";

    public static void Pvr_StartReceiver(Activity theActivity, String theUnityContext)
    {
        unityObjectName = theUnityContext;
        activity = theActivity;

        if(!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_LOW);

            activity.getApplicationContext().registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public static void Pvr_StopReceiver(Activity theActivity)
    {
        if(registered) {
            // With the name cleared first, any broadcast still delivered takes the "N/A" branch of
            // onReceive.
            unityObjectName = null;
            // Unregistering goes through the application context of the activity passed here,
            // which is the context that registered the receiver.
            theActivity.getApplicationContext().unregisterReceiver(receiver);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "BatteryReceiver onReceive:" + intent);

        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            // Turns the raw level into a percentage with integer division. For example, level 3 of
            // scale 5 gives 60, and level 2 of scale 3 gives 66.
            level = (level * 100) / scale;

            // A null or empty name, such as after Pvr_StopReceiver, sends "N/A" instead of the
            // number.
            if(unityObjectName != null && !unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(unityObjectName, "setBattery", "" + level);
            } else {
                UnityPlayer.UnitySendMessage(unityObjectName, "setBattery", "N/A");
            }
        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            // The low broadcast reads the current capacity from BatteryManager rather than from
            // intent extras.
            int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            Log.d(TAG, "level " + batLevel);
            UnityPlayer.UnitySendMessage(unityObjectName, "setBatteryLow", "" + batLevel);
        }
    }

    public static native void nativeConsoleCommand(long index,String cmd);
}
