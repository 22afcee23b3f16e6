/*
 * Reports the outcome of a login to Unity: it sends isSuccess as the string "true" or "false",
 * together with msg, as JSON to PicoPayment.LoginCallback.
 */
package com.cyvarel.loginpaysdk;

import com.cyvarel.loginpaysdk.auth.Callback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class UnityLoginCallback implements Callback {

    final UnityInterface unityInterface;

    UnityLoginCallback(UnityInterface unityInterface) {
        this.unityInterface = unityInterface;
    }

    @Override
    public void loginCallback(boolean isSuccess, String msg) {
        JSONObject args = new JSONObject();
        try {
            // Sent as a string rather than a JSON boolean, so the Unity side compares against
            // "true" and "false".
            args.put("isSuccess", String.valueOf(isSuccess));
            args.put("msg", msg);

            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", args.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

}
