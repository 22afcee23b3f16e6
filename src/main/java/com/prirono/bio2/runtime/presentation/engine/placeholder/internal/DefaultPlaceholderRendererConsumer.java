/*
 * Turns each incoming envelope into a PlaceholderRendererState and keeps the latest one for
 * readers. accept is the only update path, reached directly or through the listener callback. A
 * missing envelope or packet resets the state to the safe default. Otherwise each null or empty
 * string setting falls back to the default's matching value.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererState;
import com.prirono.bio2.runtime.presentation.engine.placeholder.service.RendererEnvelopeConsumer;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

public final class DefaultPlaceholderRendererConsumer
        implements RendererEnvelopeConsumer, RendererAdapterBridge.EnvelopeListener {

    /**
     * Volatile so that a reader on another thread sees the newest state reference; each state is
     * fully built before this single write publishes it.
     */
    private volatile PlaceholderRendererState currentState = PlaceholderRendererState.safeDefault();

    @Override
    public void accept(RendererTransportEnvelope envelope) {
        EngineCommandPacket packet = envelope == null ? null : envelope.getCommandPacket();
        if (packet == null) {
            currentState = PlaceholderRendererState.safeDefault();
            return;
        }

        // Built from this packet alone, so calling accept twice with the same envelope leaves an
        // equal state.
        currentState = new PlaceholderRendererState(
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

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        accept(envelope);
    }

    @Override
    public PlaceholderRendererState getCurrentState() {
        return currentState;
    }

    /**
     * A blank string such as " " is neither null nor empty, so it passes through unchanged.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }
}
