/*
 * Turns each presentation update into a numbered XR command update and fans it out to registered
 * listeners. start subscribes an inner listener to the presentation bridge, and that listener
 * routes every incoming update through publish. publish has the mapper build the command frame,
 * attaches a sequence number and timestamps, stores the result as the latest update, then calls
 * each listener. New subscribers are handed that latest update at once, so they start from the
 * current state.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.model.RuntimePresentationUpdate;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationBridge;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandBridge;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandMapper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public final class DefaultXrCommandBridge implements XrCommandBridge {
    /**
     * The copy-on-write set ignores a listener added twice, and unsubscribe can run while a
     * fan-out iterates over its own snapshot.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final RuntimePresentationBridge presentationBridge;
    private final XrCommandMapper xrCommandMapper;
    private final AtomicLong sequenceCounter = new AtomicLong(0L);
    /**
     * Makes "store latest, notify all" and "add listener, replay latest" exclusive, so a new
     * listener never misses an update and never gets one twice; listener callbacks run while this
     * lock is held.
     */
    private final Object fanOutLock = new Object();

    private final RuntimePresentationBridge.Listener presentationListener;

    private volatile boolean started;
    private volatile XrCommandUpdate latestUpdate;

    public DefaultXrCommandBridge(RuntimePresentationBridge presentationBridge, XrCommandMapper xrCommandMapper) {
        this.presentationBridge = presentationBridge;
        this.xrCommandMapper = xrCommandMapper;

        this.presentationListener = new RuntimePresentationBridge.Listener() {
            @Override
            public void onPresentationUpdate(RuntimePresentationUpdate update) {
                DefaultXrCommandBridge.this.publish(update);
            }
        };
    }

    @Override
    public synchronized void start() {
        // Synchronized on the instance, so a repeated start is a no-op; without a presentation
        // bridge nothing is ever subscribed or published.
        if (started || presentationBridge == null) {
            return;
        }
        started = true;
        presentationBridge.subscribe(presentationListener);
    }

    @Override
    public synchronized void stop() {
        if (!started || presentationBridge == null) {
            return;
        }
        // latestUpdate is left in place, so subscribers arriving after stop still receive the last
        // command.
        presentationBridge.unsubscribe(presentationListener);
        started = false;
    }

    @Override
    public void subscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        synchronized (fanOutLock) {
            listeners.add(listener);
            XrCommandUpdate current = latestUpdate;
            if (current != null) {
                listener.onXrCommandUpdate(current);
            }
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
    public XrCommandUpdate getLatestUpdate() {
        return latestUpdate;
    }

    private void publish(RuntimePresentationUpdate update) {
        XrCommandFrame frame = null;
        if (xrCommandMapper != null && update != null) {
            frame = xrCommandMapper.map(update.getPresentationModel());
        }

        // The sequence advances on every publish, even when the frame is null because the update
        // or mapper is null; a null update also gives a source time of 0.
        XrCommandUpdate commandUpdate = new XrCommandUpdate(
                sequenceCounter.incrementAndGet(),
                update == null ? 0L : update.getSourcePublishedAtMs(),
                System.currentTimeMillis(),
                frame
        );

        synchronized (fanOutLock) {
            latestUpdate = commandUpdate;
            for (Listener listener : this.listeners) {
                listener.onXrCommandUpdate(commandUpdate);
            }
        }
    }
}
