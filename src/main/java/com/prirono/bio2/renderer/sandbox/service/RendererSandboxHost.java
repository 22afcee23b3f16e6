/*
 * Contract for a host that owns a sandbox renderer consumer, exposing lifecycle calls, listener
 * registration, the consumer itself and a RendererAdapterBridge envelope listener.
 */
package com.prirono.bio2.renderer.sandbox.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

public interface RendererSandboxHost {

    void start();

    void stop();

    void shutdown();

    void addListener(@Nullable SandboxRendererConsumer.Listener listener);

    void removeListener(@Nullable SandboxRendererConsumer.Listener listener);

    @NonNull
    SandboxRendererConsumer getConsumer();

    @NonNull
    RendererAdapterBridge.EnvelopeListener getEnvelopeListener();
}
