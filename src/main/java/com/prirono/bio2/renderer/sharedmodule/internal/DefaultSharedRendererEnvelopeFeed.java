/*
 * Fan-out hub for transport envelopes. The bridge calls onRendererTransportEnvelope, which always
 * caches the newest envelope but forwards it to subscribers only while started. A new subscriber
 * is handed the cached envelope at once, whether or not the feed is started, so late joiners catch
 * up. The copy-on-write listener set lets listeners be added or removed while a delivery loop is
 * iterating.
 */
package com.prirono.bio2.renderer.sharedmodule.internal;

import com.prirono.bio2.renderer.sharedmodule.service.SharedRendererEnvelopeFeed;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultSharedRendererEnvelopeFeed implements SharedRendererEnvelopeFeed, RendererAdapterBridge.EnvelopeListener {
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private volatile boolean started;
    private volatile RendererTransportEnvelope latestEnvelope;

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
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // A null cache means no envelope has arrived yet, so nothing is replayed.
        if (latestEnvelope != null) {
            listener.onEnvelope(latestEnvelope);
        }
    }

    @Override
    public void unsubscribe(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public RendererTransportEnvelope getLatestEnvelope() {
        return latestEnvelope;
    }

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope transportEnvelope) {
        // Caching comes before the started check, so an envelope that arrives while stopped is
        // still replayed to the next subscriber.
        latestEnvelope = transportEnvelope;
        if (!started) {
            return;
        }
        for (Listener listener : listeners) {
            listener.onEnvelope(transportEnvelope);
        }
    }
}
