// Stand-in for Unity's UnityPlayer (not served here): UnitySendMessage logs and keeps each message.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> sent = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String arg) {
        Log.i("UnityPlayer", "UnitySendMessage(" + object + ", " + method + ", " + arg + ")");
        synchronized (sent) {
            sent.add(new String[]{object, method, arg});
        }
    }

    /** The messages sent so far, each {object, method, arg}. */
    public static List<String[]> messages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    public static void clearMessages() {
        synchronized (sent) {
            sent.clear();
        }
    }
}
