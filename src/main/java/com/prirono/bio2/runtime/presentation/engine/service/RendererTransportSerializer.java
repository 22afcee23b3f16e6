package com.prirono.bio2.runtime.presentation.engine.service;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

/**
 * Serializes an engine command packet into a renderer transport envelope.
 */
public interface RendererTransportSerializer {

    /**
     * The host shares one serializer across every adapter bridge it rebuilds on start.
     */
    RendererTransportEnvelope serialize(EngineCommandPacket packet);
}
