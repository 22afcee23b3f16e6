/*
 * Contract for turning envelopes into placeholder state: accept updates it, and getCurrentState
 * returns the latest result.
 */
package com.prirono.bio2.runtime.presentation.engine.placeholder.service;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererState;

public interface RendererEnvelopeConsumer {

    void accept(RendererTransportEnvelope envelope);

    PlaceholderRendererState getCurrentState();
}
