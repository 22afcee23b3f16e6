/*
 * Logs the placeholder state produced by each envelope at debug level through Timber. It first
 * passes the envelope to the shared consumer so the log reflects it, updating the consumer itself
 * just as the monitor presenter does.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.internal;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererState;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Locale;

import timber.log.Timber;

public final class PlaceholderRendererStateLogger
        implements RendererAdapterBridge.EnvelopeListener {

    private final DefaultPlaceholderRendererConsumer placeholderConsumer;

    public PlaceholderRendererStateLogger(DefaultPlaceholderRendererConsumer placeholderConsumer) {
        this.placeholderConsumer = placeholderConsumer;
    }

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        // A null consumer makes the callback a no-op, so nothing is updated or logged.
        if (placeholderConsumer == null) {
            return;
        }

        placeholderConsumer.accept(envelope);
        PlaceholderRendererState state = placeholderConsumer.getCurrentState();

        // Logs sequence, freshness and four settings; stimulation, guidance and warning visibility
        // are left out.
        Timber.d(String.format(
                Locale.US,
                "Placeholder renderer state: seq=%d grounding=%s motion=%s audio=%s session=%s freshness=%dms",
                state.getSequenceNumber(),
                state.getGroundingMode(),
                state.getMotionBand(),
                state.getAudioBand(),
                state.getSessionMode(),
                state.getFreshnessAgeMs()
        ));
    }
}
