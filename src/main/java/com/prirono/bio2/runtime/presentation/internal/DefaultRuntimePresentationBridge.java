/*
 * Connects a runtime output channel to presentation listeners. Once started, each snapshot the
 * channel delivers is adapted, wrapped with a sequence number and timestamps, stored as the latest
 * update, and passed to every listener. start and stop attach and detach one listener instance,
 * guarded by a flag. A new subscriber is immediately handed the latest stored update.
 */
package com.prirono.bio2.runtime.presentation.internal;

import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationUpdate;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationAdapter;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationBridge;
import com.prirono.bio2.runtime.service.RuntimeOutputChannel;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public final class DefaultRuntimePresentationBridge implements RuntimePresentationBridge {

    private final RuntimeOutputChannel runtimeOutputChannel;
    private final RuntimePresentationAdapter presentationAdapter;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    private final AtomicLong sequenceCounter = new AtomicLong(0L);
    /**
     * A single instance is kept so that stop unsubscribes exactly the object that start
     * subscribed.
     */
    private final RuntimeOutputChannel.Listener runtimeListener;

    private volatile boolean started;
    private volatile RuntimePresentationUpdate latestUpdate;

    public DefaultRuntimePresentationBridge(
            RuntimeOutputChannel runtimeOutputChannel,
            RuntimePresentationAdapter presentationAdapter
    ) {
        this.runtimeOutputChannel = runtimeOutputChannel;
        this.presentationAdapter = presentationAdapter;
        this.runtimeListener = new RuntimeOutputChannel.Listener() {
            @Override
            public void onRuntimeOutput(RuntimeOutputSnapshot outputSnapshot) {
                publish(outputSnapshot);
            }
        };
    }

    /**
     * Synchronized together with stop, so the started flag and the channel subscription change as
     * one step, and repeated start calls never subscribe twice.
     */
    @Override
    public synchronized void start() {
        if (started || runtimeOutputChannel == null) {
            return;
        }
        started = true;
        runtimeOutputChannel.subscribe(runtimeListener);
    }

    @Override
    public synchronized void stop() {
        if (!started || runtimeOutputChannel == null) {
            return;
        }
        runtimeOutputChannel.unsubscribe(runtimeListener);
        started = false;
    }

    @Override
    public void subscribe(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        // After delivering the replay, latestUpdate is read again. If a publish replaced it
        // meanwhile, the newer update is replayed too. Because the listener is already registered,
        // it may receive the same update from both this loop and publish.
        RuntimePresentationUpdate replay = latestUpdate;
        while (replay != null) {
            listener.onPresentationUpdate(replay);
            RuntimePresentationUpdate current = latestUpdate;
            if (current == replay) {
                break;
            }
            replay = current;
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
    public RuntimePresentationUpdate getLatestUpdate() {
        return latestUpdate;
    }

    /**
     * Runs on the thread that the channel calls the listener on. Sequence numbers start at 1. A
     * missing adapter yields a null model, and a missing snapshot yields a source time of 0.
     */
    private void publish(RuntimeOutputSnapshot outputSnapshot) {
        RuntimePresentationModel model = presentationAdapter == null
                ? null
                : presentationAdapter.adapt(outputSnapshot);
        RuntimePresentationUpdate update = new RuntimePresentationUpdate(
                sequenceCounter.incrementAndGet(),
                outputSnapshot == null ? 0L : outputSnapshot.getPublishedAtMs(),
                System.currentTimeMillis(),
                model
        );
        latestUpdate = update;
        // The copy-on-write set lets listeners subscribe or unsubscribe during this loop without
        // breaking the iteration. An exception from one listener stops delivery to the rest.
        for (Listener listener : listeners) {
            listener.onPresentationUpdate(update);
        }
    }
}
