/*
 * Contract for a component that hosts the presentation pipeline around a runtime output channel.
 * start receives the channel, stop and shutdown end the work, and four getters expose the bridges.
 * Each add and remove pair takes a listener type declared by one of those bridges. This lets
 * consumers of presentation, XR command, serialized XR, scene control, renderer envelope and
 * engine packet updates attach through one object.
 */
package com.prirono.bio2.runtime.presentation.service;

import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;
import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandBridge;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;

public interface PresentationConsumerHost {
    /**
     * The channel is given to start rather than at construction, so each start call names its
     * source.
     */
    void start(RuntimeOutputChannel outputChannel);

    void stop();

    void shutdown();

    RuntimePresentationBridge getPresentationBridge();

    XrCommandBridge getXrCommandBridge();

    RendererPrepBridge getRendererPrepBridge();

    RendererAdapterBridge getRendererAdapterBridge();

    void addPresentationConsumer(RuntimePresentationBridge.Listener listener);

    void removePresentationConsumer(RuntimePresentationBridge.Listener listener);

    void addXrConsumer(XrCommandBridge.Listener listener);

    void removeXrConsumer(XrCommandBridge.Listener listener);

    void addSerializedXrConsumer(RendererPrepBridge.SerializedListener listener);

    void removeSerializedXrConsumer(RendererPrepBridge.SerializedListener listener);

    void addSceneControlConsumer(RendererPrepBridge.SceneControlListener listener);

    void removeSceneControlConsumer(RendererPrepBridge.SceneControlListener listener);

    void addRendererEnvelopeConsumer(RendererAdapterBridge.EnvelopeListener listener);

    void removeRendererEnvelopeConsumer(RendererAdapterBridge.EnvelopeListener listener);

    void addEnginePacketConsumer(RendererAdapterBridge.EnginePacketListener listener);

    void removeEnginePacketConsumer(RendererAdapterBridge.EnginePacketListener listener);
}
