/*
 * Declares a start/stop service that offers renderer-facing output in two forms,
 * SceneControlUpdate objects and string-based SerializedXrCommandUpdate records, each with its own
 * listener type, subscribe/unsubscribe pair and latest-value getter for polling.
 */
package com.prirono.bio2.runtime.presentation.xr.service;

import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;
import com.prirono.bio2.runtime.presentation.xr.transport.model.SerializedXrCommandUpdate;

public interface RendererPrepBridge {

    interface SceneControlListener {
        void onSceneControlUpdate(SceneControlUpdate update);
    }

    interface SerializedListener {
        void onSerializedXrUpdate(SerializedXrCommandUpdate update);
    }

    void start();

    void stop();

    void subscribeSceneControl(SceneControlListener listener);

    void unsubscribeSceneControl(SceneControlListener listener);

    void subscribeSerialized(SerializedListener listener);

    void unsubscribeSerialized(SerializedListener listener);

    SceneControlUpdate getLatestSceneControlUpdate();

    SerializedXrCommandUpdate getLatestSerializedUpdate();
}
