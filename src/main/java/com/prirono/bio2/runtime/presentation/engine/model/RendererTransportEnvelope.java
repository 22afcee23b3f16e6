/*
 * Wraps one EngineCommandPacket with message type and schema version strings for renderer
 * listeners; the placeholder consumer reads only the packet and treats a null packet like a null
 * envelope.
 */
package com.prirono.bio2.runtime.presentation.engine.model;

public final class RendererTransportEnvelope {

    private final String messageType;
    private final String schemaVersion;
    private final EngineCommandPacket commandPacket;

    public RendererTransportEnvelope(
            String messageType,
            String schemaVersion,
            EngineCommandPacket commandPacket
    ) {
        this.messageType = messageType;
        this.schemaVersion = schemaVersion;
        this.commandPacket = commandPacket;
    }

    public String getMessageType() { return messageType; }
    public String getSchemaVersion() { return schemaVersion; }
    public EngineCommandPacket getCommandPacket() { return commandPacket; }
}
