/*
 * Converts a transport envelope's command packet into a UnityPlaceholderState. The four numeric
 * fields are copied as they are, and each null or empty string is replaced with the same label
 * that safeDefault uses. A null envelope or a null packet yields the safe default itself, so a
 * missing packet and a packet with missing fields look alike.
 */
package com.prirono.bio2.renderer.sharedmodule.internal;

import com.prirono.bio2.renderer.sharedmodule.model.UnityPlaceholderState;
import com.prirono.bio2.renderer.sharedmodule.service.UnityPlaceholderStateMapper;
import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public final class DefaultUnityPlaceholderStateMapper implements UnityPlaceholderStateMapper {
    @Override
    public UnityPlaceholderState map(RendererTransportEnvelope transportEnvelope) {
        EngineCommandPacket commandPacket = transportEnvelope == null ? null : transportEnvelope.getCommandPacket();
        if (commandPacket == null) {
            return UnityPlaceholderState.safeDefault();
        }

        // The packet's grounding directive and session mode land in the groundingMode and
        // sessionPhase fields.
        return new UnityPlaceholderState(
                commandPacket.getSequenceNumber(),
                commandPacket.getSourcePublishedAtMs(),
                commandPacket.getDeliveredAtMs(),
                commandPacket.getFreshnessAgeMs(),
                safe(commandPacket.getGroundingDirective(), "UNKNOWN"),
                safe(commandPacket.getStimulationBand(), "QUIET"),
                safe(commandPacket.getMotionBand(), "HOLD"),
                safe(commandPacket.getAudioBand(), "SILENT"),
                safe(commandPacket.getGuidanceEmphasis(), "NONE"),
                safe(commandPacket.getWarningVisibility(), "NONE"),
                safe(commandPacket.getSessionMode(), "PREPARE")
        );
    }

    /**
     * Only null and "" count as missing. For example, an empty stimulation band becomes "QUIET",
     * while " " is kept as it is.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
