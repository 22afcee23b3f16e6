/*
 * Publishes renderer transport envelopes to sandbox listeners and exposes the newest one, which is
 * null before any envelope arrives.
 */
package com.prirono.bio2.runtime.presentation.engine.sandbox.service;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public interface SandboxRendererEnvelopeSource {

    interface Listener {
        void onSandboxEnvelope(RendererTransportEnvelope envelope);
    }

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    RendererTransportEnvelope getLatestEnvelope();
}
