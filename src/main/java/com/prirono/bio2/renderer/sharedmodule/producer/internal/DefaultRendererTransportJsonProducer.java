/*
 * Turns each incoming envelope into JSON through the codec and fans that string out, tagged with a
 * source id, to subscribed listeners. Envelopes arrive through onRendererTransportEnvelope. The
 * latest JSON is stored even while stopped, but listeners are called only between start and stop.
 * A new subscriber is replayed the stored JSON at once, so it gets the last value however late it
 * subscribes.
 */
package com.prirono.bio2.renderer.sharedmodule.producer.internal;

import com.prirono.bio2.renderer.sharedmodule.producer.service.RendererTransportJsonProducer;
import com.prirono.bio2.renderer.sharedmodule.transport.service.RendererTransportJsonCodec;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultRendererTransportJsonProducer
        implements RendererTransportJsonProducer, RendererAdapterBridge.EnvelopeListener {

    private final RendererTransportJsonCodec codec;
    private final String sourceId;
    /**
     * A copy-on-write set ignores duplicate listeners and iterates over a snapshot. A listener may
     * therefore subscribe or unsubscribe during dispatch without a
     * ConcurrentModificationException.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean started;
    /**
     * Empty means nothing has been emitted yet, or the codec is null; subscribe replays only when
     * this is non-empty.
     */
    private volatile String latestJson = "";

    public DefaultRendererTransportJsonProducer(RendererTransportJsonCodec codec, String sourceId) {
        this.codec = codec;
        // A null or empty id falls back to the fixed default, so listeners never receive an empty
        // source id.
        this.sourceId = sourceId != null && sourceId.length() > 0
                ? sourceId
                : "android_renderer_transport_producer";
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void subscribe(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
            // Replay happens even while stopped, unlike dispatch in onRendererTransportEnvelope.
            if (latestJson.length() > 0) {
                listener.onRendererTransportJson(sourceId, latestJson);
            }
        }
    }

    @Override
    public void unsubscribe(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public String getLatestJson() {
        return latestJson;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        // The JSON is stored before the started check, so an envelope that arrives while stopped
        // is still replayed to later subscribers. A null codec turns every envelope into "", which
        // also turns replay off.
        latestJson = codec == null ? "" : codec.toJson(envelope);
        if (!started) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onRendererTransportJson(sourceId, latestJson);
        }
    }
}
