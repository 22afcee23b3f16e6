/*
 * Manages a four-stage chain in which runtime output feeds the presentation bridge, which feeds
 * the XR command bridge, then the renderer prep bridge, then the renderer adapter bridge. Six
 * consumer sets record the listeners for each stage's outputs; add and remove update a set and,
 * while a chain exists, the live bridge as well. start tears down any current chain, builds a new
 * one, attaches every recorded listener and starts the stages upstream first. stop detaches the
 * listeners, stops the stages downstream first and drops them, and shutdown also forgets every
 * listener.
 */
package com.prirono.bio2.runtime.presentation.internal;

import com.prirono.bio2.runtime.presentation.engine.internal.DefaultEngineCommandMapper;
import com.prirono.bio2.runtime.presentation.engine.internal.DefaultRendererAdapterBridge;
import com.prirono.bio2.runtime.presentation.engine.internal.DefaultRendererTransportSerializer;
import com.prirono.bio2.runtime.presentation.engine.service.EngineCommandMapper;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;
import com.prirono.bio2.runtime.presentation.engine.service.RendererTransportSerializer;
import com.prirono.bio2.runtime.presentation.service.PresentationConsumerHost;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationAdapter;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationBridge;
import com.prirono.bio2.runtime.presentation.xr.internal.DefaultRendererPrepBridge;
import com.prirono.bio2.runtime.presentation.xr.internal.DefaultSceneControlMapper;
import com.prirono.bio2.runtime.presentation.xr.internal.DefaultXrCommandBridge;
import com.prirono.bio2.runtime.presentation.xr.internal.DefaultXrCommandMapper;
import com.prirono.bio2.runtime.presentation.xr.internal.DefaultXrCommandSerializer;
import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;
import com.prirono.bio2.runtime.presentation.xr.service.SceneControlMapper;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandBridge;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandMapper;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandSerializer;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Central presentation wiring surface.
 *
 * <p>The host owns stable mappers and serializers, while the downstream bridge stack is
 * rebuilt on each runtime start. Registered consumers stay attached across
 * stop/start cycles and are resubscribed to the new bridges.</p>
 */
public final class DefaultPresentationConsumerHost implements PresentationConsumerHost {
    /**
     * These collaborators are held for the host's whole life and passed to each chain that start
     * builds, so every rebuilt chain uses the same instances.
     */
    private final RuntimePresentationAdapter presentationAdapter;
    private final XrCommandMapper xrCommandMapper;
    private final XrCommandSerializer xrCommandSerializer;
    private final SceneControlMapper sceneControlMapper;
    private final EngineCommandMapper engineCommandMapper;
    private final RendererTransportSerializer rendererTransportSerializer;

    /**
     * The listener sets outlive any chain. Copy-on-write lets start and stop loop over a stable
     * snapshot even while an unsynchronized remove runs on another thread.
     */
    private final Set<RuntimePresentationBridge.Listener> presentationConsumers =
            new CopyOnWriteArraySet<RuntimePresentationBridge.Listener>();

    private final Set<XrCommandBridge.Listener> xrConsumers =
            new CopyOnWriteArraySet<XrCommandBridge.Listener>();

    private final Set<RendererPrepBridge.SerializedListener> serializedConsumers =
            new CopyOnWriteArraySet<RendererPrepBridge.SerializedListener>();

    private final Set<RendererPrepBridge.SceneControlListener> sceneControlConsumers =
            new CopyOnWriteArraySet<RendererPrepBridge.SceneControlListener>();

    private final Set<RendererAdapterBridge.EnginePacketListener> enginePacketConsumers =
            new CopyOnWriteArraySet<RendererAdapterBridge.EnginePacketListener>();

    private final Set<RendererAdapterBridge.EnvelopeListener> rendererEnvelopeConsumers =
            new CopyOnWriteArraySet<RendererAdapterBridge.EnvelopeListener>();

    /**
     * The current chain, which is null before the first start, after stop, and after a start with
     * a null output channel. start and stop set and clear all four fields together under the lock.
     */
    private RuntimePresentationBridge presentationBridge;
    private XrCommandBridge xrCommandBridge;
    private RendererPrepBridge rendererPrepBridge;
    private RendererAdapterBridge rendererAdapterBridge;

    /**
     * Stores the collaborators as given, with no null checks.
     */
    public DefaultPresentationConsumerHost(RuntimePresentationAdapter presentationAdapter,
                                           XrCommandMapper xrCommandMapper,
                                           XrCommandSerializer xrCommandSerializer,
                                           SceneControlMapper sceneControlMapper,
                                           EngineCommandMapper engineCommandMapper,
                                           RendererTransportSerializer rendererTransportSerializer) {
        this.presentationAdapter = presentationAdapter;
        this.xrCommandMapper = xrCommandMapper;
        this.xrCommandSerializer = xrCommandSerializer;
        this.sceneControlMapper = sceneControlMapper;
        this.engineCommandMapper = engineCommandMapper;
        this.rendererTransportSerializer = rendererTransportSerializer;
    }

    /**
     * Uses the default implementation for every mapper and serializer.
     */
    public DefaultPresentationConsumerHost(RuntimePresentationAdapter presentationAdapter) {
        this(presentationAdapter,
                new DefaultXrCommandMapper(),
                new DefaultXrCommandSerializer(),
                new DefaultSceneControlMapper(),
                new DefaultEngineCommandMapper(),
                new DefaultRendererTransportSerializer());
    }

    /**
     * Replaces only the XR command mapper and keeps the defaults for the rest.
     */
    public DefaultPresentationConsumerHost(RuntimePresentationAdapter presentationAdapter,
                                           XrCommandMapper xrCommandMapper) {
        this(presentationAdapter,
                xrCommandMapper,
                new DefaultXrCommandSerializer(),
                new DefaultSceneControlMapper(),
                new DefaultEngineCommandMapper(),
                new DefaultRendererTransportSerializer());
    }

    /**
     * Replaces the three XR-side collaborators and uses the defaults for the engine command mapper
     * and the transport serializer.
     */
    public DefaultPresentationConsumerHost(RuntimePresentationAdapter presentationAdapter,
                                           XrCommandMapper xrCommandMapper,
                                           XrCommandSerializer xrCommandSerializer,
                                           SceneControlMapper sceneControlMapper) {
        this(presentationAdapter,
                xrCommandMapper,
                xrCommandSerializer,
                sceneControlMapper,
                new DefaultEngineCommandMapper(),
                new DefaultRendererTransportSerializer());
    }

    /**
     * Records the listener first, so the next start attaches it again, then attaches it to the
     * live bridge if there is one. Being synchronized with start and stop means it never sees a
     * chain that start is still wiring. A duplicate add leaves the set unchanged but still calls
     * subscribe on the live bridge.
     */
    @Override
    public synchronized void addPresentationConsumer(RuntimePresentationBridge.Listener listener) {
        if (listener == null) {
            return;
        }
        presentationConsumers.add(listener);
        // The field is read once into a local, so the null check and the call use the same
        // reference.
        RuntimePresentationBridge activeBridge = presentationBridge;
        if (activeBridge != null) {
            activeBridge.subscribe(listener);
        }
    }

    /**
     * Unlike add, this is not synchronized. It drops the listener from the set, so later starts
     * skip it, then detaches it from whichever bridge the field holds right now. A listener that
     * was never added is still passed to unsubscribe.
     */
    @Override
    public void removePresentationConsumer(RuntimePresentationBridge.Listener listener) {
        if (listener == null) {
            return;
        }
        presentationConsumers.remove(listener);
        RuntimePresentationBridge activeBridge = presentationBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribe(listener);
        }
    }

    /**
     * Same pattern as the presentation consumer, one stage further down.
     */
    @Override
    public synchronized void addXrConsumer(XrCommandBridge.Listener listener) {
        if (listener == null) {
            return;
        }
        xrConsumers.add(listener);
        XrCommandBridge activeBridge = xrCommandBridge;
        if (activeBridge != null) {
            activeBridge.subscribe(listener);
        }
    }

    @Override
    public void removeXrConsumer(XrCommandBridge.Listener listener) {
        if (listener == null) {
            return;
        }
        xrConsumers.remove(listener);
        XrCommandBridge activeBridge = xrCommandBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribe(listener);
        }
    }

    /**
     * Serialized and scene-control consumers both attach to the renderer prep bridge, but through
     * separate channels and separate sets.
     */
    @Override
    public synchronized void addSerializedXrConsumer(RendererPrepBridge.SerializedListener listener) {
        if (listener == null) {
            return;
        }
        serializedConsumers.add(listener);
        RendererPrepBridge activeBridge = rendererPrepBridge;
        if (activeBridge != null) {
            activeBridge.subscribeSerialized(listener);
        }
    }

    @Override
    public void removeSerializedXrConsumer(RendererPrepBridge.SerializedListener listener) {
        if (listener == null) {
            return;
        }
        serializedConsumers.remove(listener);
        RendererPrepBridge activeBridge = rendererPrepBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribeSerialized(listener);
        }
    }

    /**
     * A listener registered here gets scene controls from the prep bridge, not the serialized XR
     * output.
     */
    @Override
    public synchronized void addSceneControlConsumer(RendererPrepBridge.SceneControlListener listener) {
        if (listener == null) {
            return;
        }
        sceneControlConsumers.add(listener);
        RendererPrepBridge activeBridge = rendererPrepBridge;
        if (activeBridge != null) {
            activeBridge.subscribeSceneControl(listener);
        }
    }

    @Override
    public void removeSceneControlConsumer(RendererPrepBridge.SceneControlListener listener) {
        if (listener == null) {
            return;
        }
        sceneControlConsumers.remove(listener);
        RendererPrepBridge activeBridge = rendererPrepBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribeSceneControl(listener);
        }
    }

    /**
     * Engine packet and envelope consumers share the adapter bridge but are tracked in separate
     * sets, so removing one kind leaves the other attached.
     */
    @Override
    public synchronized void addEnginePacketConsumer(RendererAdapterBridge.EnginePacketListener listener) {
        if (listener == null) {
            return;
        }
        enginePacketConsumers.add(listener);
        RendererAdapterBridge activeBridge = rendererAdapterBridge;
        if (activeBridge != null) {
            activeBridge.subscribeEnginePackets(listener);
        }
    }

    @Override
    public void removeEnginePacketConsumer(RendererAdapterBridge.EnginePacketListener listener) {
        if (listener == null) {
            return;
        }
        enginePacketConsumers.remove(listener);
        RendererAdapterBridge activeBridge = rendererAdapterBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribeEnginePackets(listener);
        }
    }

    /**
     * An envelope source for the sandbox can be registered here to receive envelopes from every
     * chain that start builds.
     */
    @Override
    public synchronized void addRendererEnvelopeConsumer(RendererAdapterBridge.EnvelopeListener listener) {
        if (listener == null) {
            return;
        }
        rendererEnvelopeConsumers.add(listener);
        RendererAdapterBridge activeBridge = rendererAdapterBridge;
        if (activeBridge != null) {
            activeBridge.subscribeEnvelopes(listener);
        }
    }

    @Override
    public void removeRendererEnvelopeConsumer(RendererAdapterBridge.EnvelopeListener listener) {
        if (listener == null) {
            return;
        }
        rendererEnvelopeConsumers.remove(listener);
        RendererAdapterBridge activeBridge = rendererAdapterBridge;
        if (activeBridge != null) {
            activeBridge.unsubscribeEnvelopes(listener);
        }
    }

    /**
     * Calling stop first makes start a restart: the old chain is detached and stopped before new
     * bridges exist. A null output channel leaves the host stopped with all bridges null, but the
     * registered consumers are kept.
     */
    @Override
    public synchronized void start(RuntimeOutputChannel outputChannel) {
        stop();
        if (outputChannel == null) {
            return;
        }

        // Each stage is constructed over the one before it, which fixes the order: presentation,
        // XR command, renderer prep, renderer adapter.
        presentationBridge = new DefaultRuntimePresentationBridge(outputChannel, presentationAdapter);
        xrCommandBridge = new DefaultXrCommandBridge(presentationBridge, xrCommandMapper);
        rendererPrepBridge = new DefaultRendererPrepBridge(
                xrCommandBridge,
                xrCommandSerializer,
                sceneControlMapper
        );
        rendererAdapterBridge = new DefaultRendererAdapterBridge(
                rendererPrepBridge,
                engineCommandMapper,
                rendererTransportSerializer
        );

        // Every recorded listener is attached before any start call, so each stage already has its
        // consumers when it begins running.
        for (RuntimePresentationBridge.Listener listener : presentationConsumers) {
            presentationBridge.subscribe(listener);
        }
        for (XrCommandBridge.Listener listener : xrConsumers) {
            xrCommandBridge.subscribe(listener);
        }
        for (RendererPrepBridge.SerializedListener listener : serializedConsumers) {
            rendererPrepBridge.subscribeSerialized(listener);
        }
        for (RendererPrepBridge.SceneControlListener listener : sceneControlConsumers) {
            rendererPrepBridge.subscribeSceneControl(listener);
        }
        for (RendererAdapterBridge.EnginePacketListener listener : enginePacketConsumers) {
            rendererAdapterBridge.subscribeEnginePackets(listener);
        }
        for (RendererAdapterBridge.EnvelopeListener listener : rendererEnvelopeConsumers) {
            rendererAdapterBridge.subscribeEnvelopes(listener);
        }

        // Stages start upstream first; for example, the presentation bridge starts before the XR
        // bridge built on it.
        presentationBridge.start();
        xrCommandBridge.start();
        rendererPrepBridge.start();
        rendererAdapterBridge.start();
    }

    @Override
    public synchronized void stop() {
        // Teardown runs in the reverse order of start: the adapter bridge, the last stage, is
        // detached and stopped first and the presentation bridge last. Each stage is null-checked
        // because stop also runs from start and from shutdown when nothing is running.
        if (rendererAdapterBridge != null) {
            // Only the listeners recorded in the sets are unsubscribed. The sets stay as they are,
            // so the next start can reattach them.
            for (RendererAdapterBridge.EnginePacketListener listener : enginePacketConsumers) {
                rendererAdapterBridge.unsubscribeEnginePackets(listener);
            }
            for (RendererAdapterBridge.EnvelopeListener listener : rendererEnvelopeConsumers) {
                rendererAdapterBridge.unsubscribeEnvelopes(listener);
            }
            rendererAdapterBridge.stop();
        }
        if (rendererPrepBridge != null) {
            for (RendererPrepBridge.SerializedListener listener : serializedConsumers) {
                rendererPrepBridge.unsubscribeSerialized(listener);
            }
            for (RendererPrepBridge.SceneControlListener listener : sceneControlConsumers) {
                rendererPrepBridge.unsubscribeSceneControl(listener);
            }
            rendererPrepBridge.stop();
        }
        if (xrCommandBridge != null) {
            for (XrCommandBridge.Listener listener : xrConsumers) {
                xrCommandBridge.unsubscribe(listener);
            }
            xrCommandBridge.stop();
        }
        if (presentationBridge != null) {
            for (RuntimePresentationBridge.Listener listener : presentationConsumers) {
                presentationBridge.unsubscribe(listener);
            }
            presentationBridge.stop();
        }

        // The references are cleared only after every stage has stopped. From then on the getters
        // return null and the add methods only record listeners until the next start.
        rendererAdapterBridge = null;
        rendererPrepBridge = null;
        xrCommandBridge = null;
        presentationBridge = null;
    }

    /**
     * Not synchronized itself; it depends on stop's lock and then empties every consumer set, so a
     * later start attaches no old listener.
     */
    @Override
    public void shutdown() {
        stop();
        presentationConsumers.clear();
        xrConsumers.clear();
        serializedConsumers.clear();
        sceneControlConsumers.clear();
        enginePacketConsumers.clear();
        rendererEnvelopeConsumers.clear();
    }

    /**
     * The getters read the fields without taking the lock and return null whenever no chain
     * exists.
     */
    @Override
    public RuntimePresentationBridge getPresentationBridge() {
        return presentationBridge;
    }

    @Override
    public XrCommandBridge getXrCommandBridge() {
        return xrCommandBridge;
    }

    @Override
    public RendererPrepBridge getRendererPrepBridge() {
        return rendererPrepBridge;
    }

    @Override
    public RendererAdapterBridge getRendererAdapterBridge() {
        return rendererAdapterBridge;
    }
}
