package com.quasavex.achievement.bean;

/**
 * The request an achievement update or error answers.
 */
public enum MessageType {
    pvrMessage_Achievements_verify_access_token,
    pvrMessage_Achievements_AddCount,
    pvrMessage_Achievements_AddFields,
    pvrMessage_Achievements_Unlock
}
