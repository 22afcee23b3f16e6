/*
 * Sends the result of a user-info request to PicoPayment.UserInfoCallback in Unity. A successful
 * response is passed through untouched. A failure becomes {"ret_code":"5000","ret_msg":message},
 * so Unity handles both cases in one method.
 */
package com.cyvarel.loginpaysdk;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class UnityUserInfoCallback implements RequestListener {

    final UnityInterface unityInterface;

    UnityUserInfoCallback(UnityInterface unityInterface) {
        this.unityInterface = unityInterface;
    }

    @Override
    public void onComplete(String response) {
        // The server response is forwarded as received, with no wrapping or parsing.
        UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", response);
    }

    @Override
    public void onException(PicoException exception) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Every exception is reported under the fixed code "5000" as a string, with the
            // exception message as ret_msg.
            jsonObject.put("ret_code", "5000");
            jsonObject.put("ret_msg", exception.getMessage());
            UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
