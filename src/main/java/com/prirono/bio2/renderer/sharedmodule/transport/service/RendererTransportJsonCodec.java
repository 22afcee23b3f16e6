/*
 * Declares a codec contract linking three forms of one renderer message: JSON text, the runtime
 * envelope and the shared payload. payloadFromJson goes from text straight to the payload without
 * returning an envelope.
 */
package com.prirono.bio2.renderer.sharedmodule.transport.service;

import com.prirono.bio2.renderer.sharedmodule.transport.model.RendererTransportPayload;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public interface RendererTransportJsonCodec {
    String toJson(RendererTransportEnvelope envelope);

    RendererTransportEnvelope fromJson(String json);

    RendererTransportPayload toPayload(RendererTransportEnvelope envelope);

    RendererTransportEnvelope fromPayload(RendererTransportPayload payload);

    RendererTransportPayload payloadFromJson(String json);
}
