/*
 * Handles the response to an access-token verification for one id. An HTTP failure always becomes
 * an AchievementError with the fixed message "http error", and the body is ignored. On success the
 * verify_result flag decides the outcome. If it is true, an AchievementUpdate is added, and then
 * AchievementAPI.cachedData is passed to updateCatch while AchievementAPI.cacheLock is held. If it
 * is false, an error saying the token is wrong is added.
 */
package com.cyvarel.achievenment;

import com.quasavex.achievement.bean.AchievementError;
import com.quasavex.achievement.bean.AchievementUpdate;
import com.quasavex.achievement.bean.MessageType;
import com.quasavex.achievement.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class VerifyTokenCallback implements HttpUtils.HttpCallbackStringListener {
    private long achievementId;
    VerifyTokenCallback(long achievementId) {
        this.achievementId = achievementId;
    }

    @Override
    public final void onError(String result, int httpCode) {
        AchievementError err = new AchievementError();
        err.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
        err.setId(achievementId);
        err.setMessage_IsError(true);
        err.setCode(0);
        err.setHttpCode(httpCode);
        err.setMessage("http error");
        AchievementAPI.add(err);
    }
    
    

    @Override
    public final void onSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            boolean verify_result = json.getBoolean("verify_result");
            // The update is added before the cache call, and the lock is held across both the read
            // of cachedData and the updateCatch call.
            if (verify_result == true) {
                AchievementUpdate update = new AchievementUpdate();
                update.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
                update.setId(achievementId);
                update.setMessage_IsError(false);
                AchievementAPI.add(update);
                AchievementAPI.cacheLock.lock();
                AchievementAPI.updateCatch(AchievementAPI.cachedData);
                AchievementAPI.cacheLock.unlock();
            } else {

                AchievementError err = new AchievementError();
                err.setHandleType(MessageType.pvrMessage_Achievements_verify_access_token);
                err.setId(achievementId);
                err.setCode(0);
                // The HTTP status is recorded as 200 because the request itself succeeded and only
                // the token check failed.
                err.setHttpCode(200);
                err.setMessage("access_token is error");
                err.setMessage_IsError(true);
                AchievementAPI.add(err);
            }

        } catch (JSONException e) {
            // If the body is malformed or verify_result is missing, an error is queued for this
            // achievementId.
            e.printStackTrace();
            AchievementAPI.jsonerror(achievementId, MessageType.pvrMessage_Achievements_verify_access_token, "response parse error");
        }


    }

}
