/*
 * Logs each renderer transport envelope as one debug line through Timber, with its message type,
 * schema version, and the wrapped packet's sequence number and session mode. Envelopes that are
 * null or carry no packet are skipped, since the line reads from the packet.
 */
package com.prirono.bio2.runtime.presentation.engine.internal;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Locale;

import timber.log.Timber;

public final class RendererTransportEnvelopeLogger implements RendererAdapterBridge.EnvelopeListener {

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        if (envelope == null || envelope.getCommandPacket() == null) {
            return;
        }
        // Locale.US keeps the digits the same whatever the device locale.
        Timber.d(String.format(
                Locale.US,
                "Renderer envelope: type=%s version=%s seq=%d session=%s",
                envelope.getMessageType(),
                envelope.getSchemaVersion(),
                envelope.getCommandPacket().getSequenceNumber(),
                envelope.getCommandPacket().getSessionMode()
        ));
    }
}
