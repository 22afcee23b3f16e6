/*
 * Turns a renderer transport envelope into a flat placeholder state. The packet's sequence number
 * and freshness age are copied as they are, and each of its seven text fields falls back to a
 * fixed value when it is null or empty. A missing envelope or packet gives the default state.
 */
package com.prirono.bio2.runtime.presentation.engine.sandbox.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.sandbox.model.SandboxPlaceholderRendererState;
import com.prirono.bio2.runtime.presentation.engine.sandbox.service.SandboxPlaceholderRendererMapper;

public final class DefaultSandboxPlaceholderRendererMapper implements SandboxPlaceholderRendererMapper {
    @Override
    public SandboxPlaceholderRendererState map(RendererTransportEnvelope envelope) {
        // A null envelope becomes a null packet, so one check below covers both cases.
        EngineCommandPacket packet = envelope == null ? null : envelope.getCommandPacket();
        if (packet == null) {
            return SandboxPlaceholderRendererState.safeDefault();
        }

        return new SandboxPlaceholderRendererState(
                packet.getSequenceNumber(),
                packet.getFreshnessAgeMs(),
                safe(packet.getGroundingDirective(), "UNKNOWN"),
                safe(packet.getStimulationBand(), "QUIET"),
                safe(packet.getMotionBand(), "HOLD"),
                safe(packet.getAudioBand(), "SILENT"),
                safe(packet.getGuidanceEmphasis(), "NONE"),
                safe(packet.getWarningVisibility(), "NONE"),
                safe(packet.getSessionMode(), "PREPARE")
        );
    }

    /**
     * Only null and zero length count as missing, so a string of spaces passes through unchanged.
     * For example, a null motion band becomes HOLD, the same value safeDefault uses.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }
}
