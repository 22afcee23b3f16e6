/*
 * Lifecycle and publish-subscribe contract with two channels, one for engine command packets and
 * one for transport envelopes, each with a getter for the latest value.
 */
package com.prirono.bio2.runtime.presentation.engine.service;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

/**
 * Bridge below {@link com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge}
 * that turns scene controls into engine-bound packets, then into
 * renderer transport envelopes.
 */
public interface RendererAdapterBridge {

    interface EnginePacketListener {
        void onEngineCommandPacket(EngineCommandPacket packet);
    }

    interface EnvelopeListener {
        void onRendererTransportEnvelope(RendererTransportEnvelope envelope);
    }

    /**
     * The host subscribes every recorded listener before calling start and unsubscribes them
     * before stop. It builds a new bridge on each start instead of restarting an old one.
     */
    void start();

    void stop();

    void subscribeEnginePackets(EnginePacketListener listener);

    void unsubscribeEnginePackets(EnginePacketListener listener);

    void subscribeEnvelopes(EnvelopeListener listener);

    void unsubscribeEnvelopes(EnvelopeListener listener);

    EngineCommandPacket getLatestEngineCommandPacket();

    RendererTransportEnvelope getLatestEnvelope();
}
