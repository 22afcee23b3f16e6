/*
 * Wraps an engine command packet in an envelope tagged with a fixed message type and schema
 * version, passing the packet through unchanged, including null. Every envelope built here carries
 * the same two tags.
 */
package com.prirono.bio2.runtime.presentation.engine.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererTransportSerializer;

public final class DefaultRendererTransportSerializer implements RendererTransportSerializer {

    private static final String MESSAGE_TYPE = "engine_command_packet";
    private static final String SCHEMA_VERSION = "v1";

    @Override
    public RendererTransportEnvelope serialize(EngineCommandPacket packet) {
        return new RendererTransportEnvelope(MESSAGE_TYPE, SCHEMA_VERSION, packet);
    }
}
