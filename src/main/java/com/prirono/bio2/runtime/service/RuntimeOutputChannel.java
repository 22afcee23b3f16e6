/*
 * Publish point for runtime output: callers can poll the latest snapshot or subscribe a Listener
 * that is handed snapshots.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.RuntimeOutputSnapshot;

public interface RuntimeOutputChannel {
    RuntimeOutputSnapshot getLatestSnapshot();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    interface Listener {
        void onRuntimeOutput(RuntimeOutputSnapshot snapshot);
    }
}
