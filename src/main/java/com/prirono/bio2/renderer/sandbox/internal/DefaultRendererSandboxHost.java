/*
 * Wires a sandbox renderer pipeline by giving one envelope source object both to a new
 * DefaultSandboxRendererConsumer and to callers of getEnvelopeListener. The bridge therefore feeds
 * the same object the consumer subscribes to when it is started. Lifecycle and listener calls are
 * passed straight to that consumer.
 */
package com.prirono.bio2.renderer.sandbox.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sandbox.service.RendererSandboxHost;
import com.prirono.bio2.renderer.sandbox.service.SandboxRendererConsumer;
import com.prirono.bio2.runtime.presentation.engine.sandbox.internal.DefaultSandboxRendererEnvelopeSource;
import com.prirono.bio2.runtime.presentation.engine.sandbox.service.SandboxPlaceholderRendererMapper;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

public final class DefaultRendererSandboxHost implements RendererSandboxHost {

    private final DefaultSandboxRendererEnvelopeSource envelopeSource;
    private final SandboxRendererConsumer consumer;

    public DefaultRendererSandboxHost(@NonNull SandboxPlaceholderRendererMapper mapper) {
        this(new DefaultSandboxRendererEnvelopeSource(), mapper);
    }

    /**
     * Package-private so a caller in this package can supply its own envelope source; the public
     * constructor creates a fresh one each time.
     */
    DefaultRendererSandboxHost(
            @NonNull DefaultSandboxRendererEnvelopeSource envelopeSource,
            @NonNull SandboxPlaceholderRendererMapper mapper
    ) {
        this.envelopeSource = envelopeSource;
        this.consumer = new DefaultSandboxRendererConsumer(envelopeSource, mapper);
    }

    @Override
    public void start() {
        consumer.start();
    }

    @Override
    public void stop() {
        consumer.stop();
    }

    @Override
    public void shutdown() {
        // Shutdown only stops the consumer, so listeners stay registered and a later start
        // subscribes to the source again.
        stop();
    }

    @Override
    public void addListener(@Nullable SandboxRendererConsumer.Listener listener) {
        consumer.subscribe(listener);
    }

    @Override
    public void removeListener(@Nullable SandboxRendererConsumer.Listener listener) {
        consumer.unsubscribe(listener);
    }

    @NonNull
    @Override
    public SandboxRendererConsumer getConsumer() {
        return consumer;
    }

    @NonNull
    @Override
    public RendererAdapterBridge.EnvelopeListener getEnvelopeListener() {
        // Returns the very object the consumer subscribes to, not a wrapper, so envelopes given to
        // it are the ones the consumer sees.
        return envelopeSource;
    }
}
