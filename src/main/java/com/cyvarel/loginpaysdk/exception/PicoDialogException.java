package com.cyvarel.loginpaysdk.exception;

/**
 * A failure the login page or account app reported, with its error code and detail (a description
 * or the failing URL).
 */
public class PicoDialogException extends PicoException {
    private final int errorCode;
    private final String detail;

    public PicoDialogException(String message, int errorCode, String detail) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }
}
