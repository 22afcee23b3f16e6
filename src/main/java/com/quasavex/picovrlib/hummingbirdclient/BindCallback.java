package com.quasavex.picovrlib.hummingbirdclient;

/**
 * Told when the hummingbird service binds and unbinds (HbClientActivity.registerBindCallback), for
 * Java callers that don't go through Unity.
 */
public interface BindCallback {
    void bindSuccess();

    void unbindSuccess();
}
