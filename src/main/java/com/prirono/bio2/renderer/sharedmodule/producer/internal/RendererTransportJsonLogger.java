/*
 * Listener that writes each produced transport JSON string, with its source id, to the debug log
 * through Timber.
 */
package com.prirono.bio2.renderer.sharedmodule.producer.internal;

import com.prirono.bio2.renderer.sharedmodule.producer.service.RendererTransportJsonProducer;

import timber.log.Timber;

public final class RendererTransportJsonLogger implements RendererTransportJsonProducer.Listener {
    @Override
    public void onRendererTransportJson(String sourceId, String json) {
        Timber.d("Renderer transport JSON emitted from %s: %s", sourceId, json);
    }
}
