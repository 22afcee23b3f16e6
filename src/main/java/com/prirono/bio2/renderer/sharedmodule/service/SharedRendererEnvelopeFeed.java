/*
 * Contract for a start/stop feed that pushes renderer transport envelopes to subscribed listeners
 * and keeps the most recent envelope readable.
 */
package com.prirono.bio2.renderer.sharedmodule.service;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public interface SharedRendererEnvelopeFeed {
    interface Listener {
        void onEnvelope(RendererTransportEnvelope envelope);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    RendererTransportEnvelope getLatestEnvelope();
}
