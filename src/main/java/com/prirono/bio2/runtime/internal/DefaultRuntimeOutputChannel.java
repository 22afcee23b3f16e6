/*
 * Holds the latest runtime snapshot and fans it out to subscribers on the caller's thread. publish
 * stores the snapshot, then notifies each listener, and a new subscriber is sent the latest
 * snapshot right away. The copy-on-write set lets publish iterate while listeners subscribe or
 * unsubscribe, and adding the same listener twice keeps one entry.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DefaultRuntimeOutputChannel implements RuntimeOutputChannel {
    private final Set<Listener> listeners = new CopyOnWriteArraySet<Listener>();
    private volatile RuntimeOutputSnapshot latestSnapshot;

    @Override
    public void subscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        RuntimeOutputSnapshot snapshot = latestSnapshot;
        // After each delivery the loop re-reads the latest snapshot and also delivers it if a
        // publish replaced it meanwhile, so a new subscriber does not miss it.
        while (snapshot != null) {
            listener.onRuntimeOutput(snapshot);
            RuntimeOutputSnapshot current = latestSnapshot;
            if (current == snapshot) {
                break;
            }
            snapshot = current;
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
    public RuntimeOutputSnapshot getLatestSnapshot() {
        return latestSnapshot;
    }

    public void publish(RuntimeOutputSnapshot snapshot) {
        latestSnapshot = snapshot;
        for (Listener listener : listeners) {
            listener.onRuntimeOutput(snapshot);
        }
    }

    /**
     * Drops all listeners and the stored snapshot, so a later subscriber gets nothing until the
     * next publish.
     */
    public void clear() {
        listeners.clear();
        latestSnapshot = null;
    }
}
