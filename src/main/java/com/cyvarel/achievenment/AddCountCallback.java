/*
 * Receives the HTTP outcome of an add-count request for one achievement and turns it into a
 * message object for AchievementAPI. A failed request becomes an AchievementError that carries the
 * HTTP status and, if the body is JSON with a msg field, that text. A successful one becomes an
 * AchievementUpdate read from just_unlocked and api_name. An empty or unparsable success body goes
 * to AchievementAPI.jsonerror instead, so each response ends in a call to either add or jsonerror.
 */
package com.cyvarel.achievenment;

import android.util.Log;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementUpdate;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class AddCountCallback implements HttpUtils.HttpCallbackStringListener
{
    
    /**
     * Set once per request and copied into every error and update this callback builds.
     */
    private  long achievementId;
    AddCountCallback(long achievementId)
    {
        this.achievementId=achievementId;
    }
    @Override
    public final void onError(String result, int httpCode)
    {
        Log.i( "AchievementAPI","addcount error"+httpCode);
        AchievementError err = new AchievementError();
        err.setHandleType(MessageType.pvrMessage_Achievements_AddCount);
        err.setId(achievementId);
        err.setMessage_IsError(true);
        err.setCode(0);
        err.setHttpCode(httpCode);
        // A body that is not valid JSON is only printed, and the error is still added, just
        // without a message.
        if (result!=null) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("msg")) {
                    err.setMessage(json.getString("msg"));
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AchievementAPI.add(err);
    }
    @Override
    public final void  onSuccess(String result)
    {
        Log.i( "AchievementAPI","addcount success");
        try {

            // A null or whitespace-only body, such as "  ", takes the two-argument jsonerror path
            // without any parse attempt.
            if (result==null||result.trim().equals(""))
            {
                AchievementAPI.jsonerror(achievementId,MessageType.pvrMessage_Achievements_AddCount);               
                return;
            }
            JSONObject json = new JSONObject(result);

            AchievementUpdate update = new AchievementUpdate();
            update.setHandleType(MessageType.pvrMessage_Achievements_AddCount);

            update.setId(achievementId);
            update.setMessage_IsError(false);

            // A missing just_unlocked or api_name throws JSONException, which is reported through
            // jsonerror.
            update.setJustUnlocked(json.getBoolean("just_unlocked"));
            update.setName(json.getString("api_name"));
            AchievementAPI.add(update);

        } catch (JSONException e) {
            e.printStackTrace();
            AchievementAPI.jsonerror(achievementId,MessageType.pvrMessage_Achievements_AddCount, "response parse error");

        }
    }




}
