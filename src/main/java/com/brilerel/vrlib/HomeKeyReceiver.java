package com.brilerel.vrlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

/**
 * Tells the Unity object the home key was pressed. Its unityObjectName, set on start, is the Unity
 * object the other SDK classes send their callbacks to.
 */
public class HomeKeyReceiver extends BroadcastReceiver {
    public static String unityObjectName = "";
    static HomeKeyReceiver receiver = new HomeKeyReceiver();
    static boolean registered = false;

    public static void Pvr_StartReceiver(Activity activity, String theUnityObjectName) {
        unityObjectName = theUnityObjectName;
        if (!registered) {
            activity.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            registered = true;
        }
    }

    public static void Pvr_StopReceiver(Activity activity) {
        if (registered) {
            unityObjectName = "";
            activity.getApplicationContext().unregisterReceiver(receiver);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("homekey".equals(intent.getStringExtra("reason")) && !unityObjectName.equals("")) {
            UnityPlayer.UnitySendMessage(unityObjectName, "onHomeKey", "");
        }
    }
}
