package com.brilerel.vrlib;

/**
 * What VerifyTool reports to the engine: each verification result code, and a finished bind.
 */
public interface NativeVerfyInterface {
    void verifyCallback(int code);

    void bindSuccessCallback();
}
