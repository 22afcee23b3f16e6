package com.quasavex.achievement.bean;

/**
 * A request's failure: its codes and the server's message.
 */
public class AchievementError {
    private MessageType handleType;
    private long id;
    private boolean message_IsError;
    private int code;
    private int httpCode;
    private String message;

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

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AchievementError{" + handleType + ", id=" + id + ", http=" + httpCode + ", message=" + message + '}';
    }
}
