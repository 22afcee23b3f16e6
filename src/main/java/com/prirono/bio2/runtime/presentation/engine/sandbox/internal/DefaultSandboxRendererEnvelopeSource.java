/*
 * Keeps the last renderer transport envelope pushed by the bridge and passes each one on to
 * sandbox listeners. A new subscriber is handed the cached envelope at once, if there is one, so
 * it does not have to wait for the next push.
 */
package com.prirono.bio2.runtime.presentation.engine.sandbox.internal;

import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.sandbox.service.SandboxRendererEnvelopeSource;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultSandboxRendererEnvelopeSource implements SandboxRendererEnvelopeSource, RendererAdapterBridge.EnvelopeListener {
    /**
     * Copy-on-write lets the delivery loop iterate while other threads subscribe or unsubscribe,
     * and adding a listener that is already present has no effect.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    private volatile RendererTransportEnvelope latestEnvelope;

    @Override
    public void onRendererTransportEnvelope(RendererTransportEnvelope envelope) {
        // The envelope is cached before it is passed on, so a null envelope also clears the cache.
        // A listener that subscribes during delivery still gets this envelope through the replay
        // in subscribe.
        latestEnvelope = envelope;
        for (Listener listener : listeners) {
            listener.onSandboxEnvelope(envelope);
        }
    }

    @Override
    public void subscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // The field is read once into a local, so the null check and the replay see the same
        // envelope.
        RendererTransportEnvelope snapshot = latestEnvelope;
        if (snapshot != null) {
            listener.onSandboxEnvelope(snapshot);
        }
    }

    @Override
    public void unsubscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    @Override
    public RendererTransportEnvelope getLatestEnvelope() {
        return latestEnvelope;
    }
}
