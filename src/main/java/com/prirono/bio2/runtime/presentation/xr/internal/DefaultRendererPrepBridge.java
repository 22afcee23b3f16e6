/*
 * Listens to an XR command bridge and turns each command update into two derived outputs, a
 * serialized update and a scene control update. It caches both outputs and pushes them to two
 * separate listener sets. start subscribes one internal listener to the command bridge and stop
 * removes it. While subscribed, each incoming command goes through publish. A new subscriber gets
 * the cached value replayed at once, so a consumer that joins late still receives the latest
 * state.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;
import com.prirono.bio2.runtime.presentation.xr.service.SceneControlMapper;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandBridge;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandSerializer;
import com.prirono.bio2.runtime.presentation.xr.transport.model.SerializedXrCommandUpdate;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultRendererPrepBridge implements RendererPrepBridge {
    /**
     * Copy-on-write sets let publish iterate while listeners are added or removed concurrently. A
     * listener added twice is stored only once.
     */
    private final Set<SerializedListener> serializedListeners = new CopyOnWriteArraySet<>();
    private final Set<SceneControlListener> sceneControlListeners = new CopyOnWriteArraySet<>();

    private final XrCommandBridge xrCommandBridge;
    private final XrCommandSerializer xrCommandSerializer;
    private final SceneControlMapper sceneControlMapper;
    /**
     * A single instance is created in the constructor, so stop unsubscribes the same object that
     * start subscribed.
     */
    private final XrCommandBridge.Listener xrListener;

    private volatile boolean started;
    private volatile SerializedXrCommandUpdate latestSerializedUpdate;
    private volatile SceneControlUpdate latestSceneControlUpdate;

    public DefaultRendererPrepBridge(
            XrCommandBridge xrCommandBridge,
            XrCommandSerializer xrCommandSerializer,
            SceneControlMapper sceneControlMapper
    ) {
        this.xrCommandBridge = xrCommandBridge;
        this.xrCommandSerializer = xrCommandSerializer;
        this.sceneControlMapper = sceneControlMapper;
        this.xrListener = new XrCommandBridge.Listener() {
            @Override
            public void onXrCommandUpdate(XrCommandUpdate commandUpdate) {
                publish(commandUpdate);
            }
        };
    }

    @Override
    public synchronized void start() {
        // The started flag turns repeated start calls into no-ops and prevents a double
        // subscription. With no command bridge the object never starts, so publish is never
        // reached.
        if (started || xrCommandBridge == null) {
            return;
        }
        started = true;
        xrCommandBridge.subscribe(xrListener);
    }

    @Override
    public synchronized void stop() {
        if (!started || xrCommandBridge == null) {
            return;
        }
        xrCommandBridge.unsubscribe(xrListener);
        started = false;
    }

    @Override
    public void subscribeSerialized(SerializedListener listener) {
        if (listener != null) {
            serializedListeners.add(listener);
            // After adding the listener, replays the cached update. If publish replaced the cache
            // during the callback, the loop replays the newer value as well, and it stops once the
            // cache no longer changes. A concurrent publish may also deliver to the new listener
            // directly, so the listener can receive the same update twice. A null cache means
            // nothing is replayed.
            SerializedXrCommandUpdate replay = latestSerializedUpdate;
            while (replay != null) {
                listener.onSerializedXrUpdate(replay);
                SerializedXrCommandUpdate current = latestSerializedUpdate;
                if (current == replay) {
                    break;
                }
                replay = current;
            }
        }
    }

    @Override
    public void unsubscribeSerialized(SerializedListener listener) {
        if (listener != null) {
            serializedListeners.remove(listener);
        }
    }

    @Override
    public void subscribeSceneControl(SceneControlListener listener) {
        if (listener != null) {
            sceneControlListeners.add(listener);
            SceneControlUpdate replay = latestSceneControlUpdate;
            while (replay != null) {
                listener.onSceneControlUpdate(replay);
                SceneControlUpdate current = latestSceneControlUpdate;
                if (current == replay) {
                    break;
                }
                replay = current;
            }
        }
    }

    @Override
    public void unsubscribeSceneControl(SceneControlListener listener) {
        if (listener != null) {
            sceneControlListeners.remove(listener);
        }
    }

    @Override
    public SerializedXrCommandUpdate getLatestSerializedUpdate() {
        return latestSerializedUpdate;
    }

    @Override
    public SceneControlUpdate getLatestSceneControlUpdate() {
        return latestSceneControlUpdate;
    }

    private void publish(XrCommandUpdate commandUpdate) {
        // Both caches are written before any listener is called, so the getters and a replay see
        // the new values. A missing serializer or mapper leaves its cache null, and that null is
        // delivered to its listeners. Each call overwrites the caches without comparing sequence
        // numbers.
        latestSerializedUpdate = xrCommandSerializer == null ? null : xrCommandSerializer.serialize(commandUpdate);
        latestSceneControlUpdate = sceneControlMapper == null ? null : sceneControlMapper.map(commandUpdate);
        for (SerializedListener listener : serializedListeners) {
            listener.onSerializedXrUpdate(latestSerializedUpdate);
        }
        for (SceneControlListener listener : sceneControlListeners) {
            listener.onSceneControlUpdate(latestSceneControlUpdate);
        }
    }
}
