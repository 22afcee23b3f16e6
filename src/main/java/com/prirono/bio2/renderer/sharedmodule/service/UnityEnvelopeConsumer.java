/*
 * Contract for a start/stop consumer that takes envelopes through the listener it exposes and
 * publishes UnityPlaceholderState to subscribers, with the current state readable on demand.
 */
package com.prirono.bio2.renderer.sharedmodule.service;

import com.prirono.bio2.renderer.sharedmodule.model.UnityPlaceholderState;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

public interface UnityEnvelopeConsumer {
    interface Listener {
        void onUnityPlaceholderState(UnityPlaceholderState state);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    RendererAdapterBridge.EnvelopeListener getEnvelopeListener();

    UnityPlaceholderState getCurrentState();
}
