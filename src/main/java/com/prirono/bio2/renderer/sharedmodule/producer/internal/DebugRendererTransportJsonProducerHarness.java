/*
 * Hands fixed sample envelopes to a caller-supplied envelope listener, so consumers can be
 * exercised with known inputs. Three methods send a packet with set timings and band strings, and
 * emitFallback sends an envelope with no packet at all. Every public method builds one envelope
 * tagged "engine_command_packet" and "v1" and passes it through emit.
 */
package com.prirono.bio2.renderer.sharedmodule.producer.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

public final class DebugRendererTransportJsonProducerHarness {
    public void emitRecovery(RendererAdapterBridge.EnvelopeListener listener) {
        // Arguments follow the order the codec reads them: sequence number, source-published time,
        // delivered time, freshness age, then seven strings. In every sample the freshness age
        // equals delivered minus published, for example 170 − 120 = 50.
        emit(listener, new RendererTransportEnvelope(
                "engine_command_packet",
                "v1",
                new EngineCommandPacket(61L, 120L, 170L, 50L, "ACTIVE", "LOW", "GENTLE", "SOFT", "LIGHT", "VISIBLE", "RECOVERY")
        ));
    }

    public void emitGrounding(RendererAdapterBridge.EnvelopeListener listener) {
        emit(listener, new RendererTransportEnvelope(
                "engine_command_packet",
                "v1",
                new EngineCommandPacket(73L, 210L, 255L, 45L, "LOCK", "SOFT", "HOLD", "AMBIENT", "EMPHATIC", "SAFETY", "HOLD_SAFE")
        ));
    }

    public void emitWarning(RendererAdapterBridge.EnvelopeListener listener) {
        emit(listener, new RendererTransportEnvelope(
                "engine_command_packet",
                "v1",
                new EngineCommandPacket(88L, 220L, 285L, 65L, "AVAILABLE", "LOW", "GENTLE", "SOFT", "LIGHT", "VISIBLE", "REGULATION")
        ));
    }

    public void emitFallback(RendererAdapterBridge.EnvelopeListener listener) {
        // A null command packet makes the codec write "commandPacket":null, so this sample drives
        // the no-packet path.
        emit(listener, new RendererTransportEnvelope("engine_command_packet", "v1", null));
    }

    /**
     * A null listener is skipped, so each emit method then does nothing rather than throwing.
     */
    private static void emit(RendererAdapterBridge.EnvelopeListener listener, RendererTransportEnvelope envelope) {
        if (listener != null) {
            listener.onRendererTransportEnvelope(envelope);
        }
    }
}
