package com.quasavex.achievement.bean;

/**
 * A request's success: which achievement it changed and whether that unlocked it now.
 */
public class AchievementUpdate {
    private MessageType handleType;
    private long id;
    private boolean message_IsError;
    private boolean justUnlocked;
    private String name;

    public MessageType getHandleType() {
        return handleType;
    }

    public void setHandleType(MessageType handleType) {
        this.handleType = handleType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isMessage_IsError() {
        return message_IsError;
    }

    public void setMessage_IsError(boolean message_IsError) {
        this.message_IsError = message_IsError;
    }

    public boolean isJustUnlocked() {
        return justUnlocked;
    }

    public void setJustUnlocked(boolean justUnlocked) {
        this.justUnlocked = justUnlocked;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "AchievementUpdate{" + handleType + ", id=" + id + ", name=" + name + ", justUnlocked=" + justUnlocked + '}';
    }
}
