package com.cyvarel.loginpaysdk.exception;

public class PicoException extends Exception {

    public PicoException(String message) {
        super(message);
    }
}
