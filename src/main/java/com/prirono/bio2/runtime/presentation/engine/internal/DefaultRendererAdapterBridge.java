/*
 * Connects the scene control stream to renderer consumers. After start() subscribes to the prep
 * bridge, each scene update is mapped into an engine command packet, wrapped by the serializer
 * into a transport envelope, cached as the latest of each, and pushed to two separate listener
 * sets. New subscribers get the cached value first, so a late listener starts from the current
 * command instead of waiting for the next update. stop() detaches from the prep bridge but keeps
 * listeners and cached values.
 */
package com.prirono.bio2.runtime.presentation.engine.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;
import com.prirono.bio2.runtime.presentation.engine.service.EngineCommandMapper;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;
import com.prirono.bio2.runtime.presentation.engine.service.RendererTransportSerializer;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultRendererAdapterBridge implements RendererAdapterBridge {

    /**
     * Copy-on-write sets ignore duplicate adds and let publish iterate a snapshot, so listeners
     * may subscribe or unsubscribe from any thread, even during a callback.
     */
    private final Set<EnginePacketListener> enginePacketListeners = new CopyOnWriteArraySet<EnginePacketListener>();
    private final Set<EnvelopeListener> envelopeListeners = new CopyOnWriteArraySet<EnvelopeListener>();

    private final RendererPrepBridge rendererPrepBridge;
    private final EngineCommandMapper engineCommandMapper;
    private final RendererTransportSerializer transportSerializer;
    /**
     * One listener instance is created in the constructor and reused, so the object later passed
     * to unsubscribeSceneControl is the same one given to subscribeSceneControl.
     */
    private final RendererPrepBridge.SceneControlListener sceneControlListener;

    /**
     * Volatile so values written by publish are seen by the getters and replay loops on other
     * threads without locking.
     */
    private volatile EngineCommandPacket latestEngineCommandPacket;
    private volatile RendererTransportEnvelope latestEnvelope;
    private volatile boolean started;

    public DefaultRendererAdapterBridge(
            RendererPrepBridge rendererPrepBridge,
            EngineCommandMapper engineCommandMapper,
            RendererTransportSerializer transportSerializer
    ) {
        this.rendererPrepBridge = rendererPrepBridge;
        this.engineCommandMapper = engineCommandMapper;
        this.transportSerializer = transportSerializer;
        this.sceneControlListener = new RendererPrepBridge.SceneControlListener() {
            @Override
            public void onSceneControlUpdate(SceneControlUpdate update) {
                publish(update);
            }
        };
    }

    @Override
    public synchronized void start() {
        // Repeated calls subscribe only once; with no prep bridge the object stays unstarted and
        // never receives updates.
        if (started || rendererPrepBridge == null) {
            return;
        }
        started = true;
        rendererPrepBridge.subscribeSceneControl(sceneControlListener);
    }

    @Override
    public synchronized void stop() {
        if (!started || rendererPrepBridge == null) {
            return;
        }
        // Unsubscribes with the same listener instance, then clears the flag so a later start()
        // can subscribe again.
        rendererPrepBridge.unsubscribeSceneControl(sceneControlListener);
        started = false;
    }

    @Override
    public void subscribeEnginePackets(EnginePacketListener listener) {
        if (listener != null) {
            // The listener is added before the replay so no update published in between is missed.
            // As a result it may get one packet both from the replay and from publish, so it
            // should accept repeats.
            enginePacketListeners.add(listener);
            EngineCommandPacket replay = latestEngineCommandPacket;
            while (replay != null) {
                listener.onEngineCommandPacket(replay);
                // If publish replaced the cached packet while the listener ran, the loop replays
                // the newer one. It repeats until the value it just sent is still the latest.
                EngineCommandPacket current = latestEngineCommandPacket;
                if (current == replay) {
                    break;
                }
                replay = current;
            }
        }
    }

    @Override
    public void unsubscribeEnginePackets(EnginePacketListener listener) {
        if (listener != null) {
            enginePacketListeners.remove(listener);
        }
    }

    @Override
    public void subscribeEnvelopes(EnvelopeListener listener) {
        if (listener != null) {
            envelopeListeners.add(listener);
            RendererTransportEnvelope replay = latestEnvelope;
            while (replay != null) {
                listener.onRendererTransportEnvelope(replay);
                RendererTransportEnvelope current = latestEnvelope;
                if (current == replay) {
                    break;
                }
                replay = current;
            }
        }
    }

    @Override
    public void unsubscribeEnvelopes(EnvelopeListener listener) {
        if (listener != null) {
            envelopeListeners.remove(listener);
        }
    }

    @Override
    public EngineCommandPacket getLatestEngineCommandPacket() {
        return latestEngineCommandPacket;
    }

    @Override
    public RendererTransportEnvelope getLatestEnvelope() {
        return latestEnvelope;
    }

    private void publish(SceneControlUpdate update) {
        // Without a mapper the packet is null, and without a serializer the envelope is null.
        // Listeners are still called with those nulls, which both logging listeners skip.
        latestEngineCommandPacket = engineCommandMapper == null ? null : engineCommandMapper.map(update);
        latestEnvelope = transportSerializer == null
                ? null
                : transportSerializer.serialize(latestEngineCommandPacket);

        // Packets go to packet listeners first, then envelopes go to envelope listeners. publish
        // is not synchronized, so concurrent updates can interleave these steps.
        for (EnginePacketListener listener : enginePacketListeners) {
            listener.onEngineCommandPacket(latestEngineCommandPacket);
        }
        for (EnvelopeListener listener : envelopeListeners) {
            listener.onRendererTransportEnvelope(latestEnvelope);
        }
    }
}
