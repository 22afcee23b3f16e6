/*
 * Declares a start/stop service that pushes each XrCommandUpdate to subscribed Listener instances
 * and exposes the latest one for polling through getLatestUpdate.
 */
package com.prirono.bio2.runtime.presentation.xr.service;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;

/** Boundary delivering XR command updates to subscribed listeners. */
public interface XrCommandBridge {

    interface Listener {
        void onXrCommandUpdate(XrCommandUpdate update);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    XrCommandUpdate getLatestUpdate();
}
