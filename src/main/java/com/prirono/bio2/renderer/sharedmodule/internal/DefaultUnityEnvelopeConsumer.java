/*
 * Turns envelopes from a shared feed into UnityPlaceholderState values and broadcasts them.
 * start() starts the feed and then subscribes this object. A feed like
 * DefaultSharedRendererEnvelopeFeed then replays its cached envelope into onEnvelope. Each
 * envelope is mapped, the result replaces currentState, and then every listener is told. stop()
 * unsubscribes and then stops the feed. getEnvelopeListener exposes the feed as the entry point
 * the bridge must push envelopes into.
 */
package com.prirono.bio2.renderer.sharedmodule.internal;

import com.prirono.bio2.renderer.sharedmodule.model.UnityPlaceholderState;
import com.prirono.bio2.renderer.sharedmodule.service.SharedRendererEnvelopeFeed;
import com.prirono.bio2.renderer.sharedmodule.service.UnityEnvelopeConsumer;
import com.prirono.bio2.renderer.sharedmodule.service.UnityPlaceholderStateMapper;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultUnityEnvelopeConsumer implements UnityEnvelopeConsumer, SharedRendererEnvelopeFeed.Listener {
    private final SharedRendererEnvelopeFeed envelopeFeed;
    private final UnityPlaceholderStateMapper mapper;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Starts as the safe default, so listeners and getters see a defined state before any envelope
     * is mapped.
     */
    private volatile UnityPlaceholderState currentState = UnityPlaceholderState.safeDefault();
    private volatile boolean started;

    public DefaultUnityEnvelopeConsumer(UnityPlaceholderStateMapper mapper) {
        // This constructor builds a private feed, so envelopes reach it only through the listener
        // returned by getEnvelopeListener.
        this(new DefaultSharedRendererEnvelopeFeed(), mapper);
    }

    public DefaultUnityEnvelopeConsumer(
            SharedRendererEnvelopeFeed envelopeFeed,
            UnityPlaceholderStateMapper mapper
    ) {
        this.envelopeFeed = envelopeFeed;
        this.mapper = mapper;
    }

    @Override
    public void start() {
        // A repeated start is ignored, so the feed is not started or subscribed a second time.
        if (started) {
            return;
        }
        started = true;
        envelopeFeed.start();
        envelopeFeed.subscribe(this);
    }

    @Override
    public void stop() {
        // A stop before any start, or a second stop, does nothing.
        if (!started) {
            return;
        }
        envelopeFeed.unsubscribe(this);
        envelopeFeed.stop();
        started = false;
    }

    @Override
    public void subscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // The new listener gets the current state immediately: the safe default if nothing has
        // been mapped yet, otherwise the last mapped state.
        listener.onUnityPlaceholderState(currentState);
    }

    @Override
    public void unsubscribe(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public UnityPlaceholderState getCurrentState() {
        return currentState;
    }

    @Override
    public RendererAdapterBridge.EnvelopeListener getEnvelopeListener() {
        // Returns null when the feed is not also a bridge listener, so callers must check for null
        // before wiring it.
        if (envelopeFeed instanceof RendererAdapterBridge.EnvelopeListener) {
            return (RendererAdapterBridge.EnvelopeListener) envelopeFeed;
        }
        return null;
    }

    @Override
    public void onEnvelope(RendererTransportEnvelope transportEnvelope) {
        // With a null mapper every envelope yields the safe default. State is replaced before the
        // loop, so getCurrentState already matches what listeners receive.
        currentState = mapper == null ? UnityPlaceholderState.safeDefault() : mapper.map(transportEnvelope);
        for (Listener listener : listeners) {
            listener.onUnityPlaceholderState(currentState);
        }
    }
}
