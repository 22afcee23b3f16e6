/*
 * Turns renderer transport envelopes into RendererSandboxSceneState snapshots and fans them out to
 * listeners. start and stop attach and detach this object from the envelope source. Each envelope
 * delivered through onSandboxEnvelope is mapped, copied into a new scene state, stored as the
 * current state and pushed to every registered listener. The current state is shared across
 * threads through a volatile field, and listeners live in a copy-on-write set so they can be added
 * or removed while a notification is running.
 */
package com.prirono.bio2.renderer.sandbox.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sandbox.model.RendererSandboxSceneState;
import com.prirono.bio2.renderer.sandbox.service.SandboxRendererConsumer;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.sandbox.model.SandboxPlaceholderRendererState;
import com.prirono.bio2.runtime.presentation.engine.sandbox.service.SandboxPlaceholderRendererMapper;
import com.prirono.bio2.runtime.presentation.engine.sandbox.service.SandboxRendererEnvelopeSource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultSandboxRendererConsumer implements SandboxRendererConsumer,
        SandboxRendererEnvelopeSource.Listener {

    private final SandboxRendererEnvelopeSource envelopeSource;
    private final SandboxPlaceholderRendererMapper mapper;
    /**
     * Copy-on-write, so iteration works on a snapshot; adding an equal listener twice keeps one
     * entry, so it is notified once per state.
     */
    private final Set<SandboxRendererConsumer.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Starts as the safe default, so a listener subscribing before any envelope gets sequence 0
     * and the placeholder bands.
     */
    private volatile RendererSandboxSceneState currentState = RendererSandboxSceneState.safeDefault();
    private volatile boolean started;

    public DefaultSandboxRendererConsumer(
            @NonNull SandboxRendererEnvelopeSource envelopeSource,
            @NonNull SandboxPlaceholderRendererMapper mapper
    ) {
        this.envelopeSource = envelopeSource;
        this.mapper = mapper;
    }

    @Override
    public synchronized void start() {
        // Synchronized with stop so the flag check and the subscribe happen together; a second
        // start returns here and never subscribes twice.
        if (started || envelopeSource == null) {
            return;
        }
        started = true;
        envelopeSource.subscribe(this);
    }

    @Override
    public synchronized void stop() {
        if (!started || envelopeSource == null) {
            return;
        }
        // Unsubscribes before clearing the flag; stop without a prior start, or a second stop,
        // returns early above.
        envelopeSource.unsubscribe(this);
        started = false;
    }

    @Override
    public void subscribe(@Nullable SandboxRendererConsumer.Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // A new listener is called at once, on the subscribing thread, with the current state, so
        // it need not wait for the next envelope.
        listener.onRendererSandboxState(currentState);
    }

    @Override
    public void unsubscribe(@Nullable SandboxRendererConsumer.Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    @NonNull
    @Override
    public RendererSandboxSceneState getCurrentState() {
        return currentState;
    }

    @Override
    public void onSandboxEnvelope(@NonNull RendererTransportEnvelope envelope) {
        // Runs on whatever thread the source calls from and does not check started; with no mapper
        // every envelope collapses to the placeholder default.
        SandboxPlaceholderRendererState state = mapper == null
                ? SandboxPlaceholderRendererState.safeDefault()
                : mapper.map(envelope);
        // Arguments are positional: the placeholder's grounding mode, stimulation band and session
        // mode land in groundingVisualMode, stimulationVisualBand and sessionPhase, so reordering
        // them would silently swap strings.
        currentState = new RendererSandboxSceneState(
                state.getSequenceNumber(),
                state.getFreshnessAgeMs(),
                state.getGroundingMode(),
                state.getStimulationBand(),
                state.getMotionBand(),
                state.getAudioBand(),
                state.getGuidanceEmphasis(),
                state.getWarningVisibility(),
                state.getSessionMode()
        );
        // Listeners are called in turn on this thread; an exception from one propagates and the
        // rest are not notified.
        for (SandboxRendererConsumer.Listener listener : listeners) {
            listener.onRendererSandboxState(currentState);
        }
    }
}
