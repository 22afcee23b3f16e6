/*
 * Contract for a publisher with start and stop that pushes presentation updates to subscribed
 * listeners and keeps the latest update for polling.
 */
package com.prirono.bio2.runtime.presentation.service;

import com.prirono.bio2.runtime.presentation.model.RuntimePresentationUpdate;

public interface RuntimePresentationBridge {
    interface Listener {
        void onPresentationUpdate(RuntimePresentationUpdate presentationUpdate);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    RuntimePresentationUpdate getLatestUpdate();
}
