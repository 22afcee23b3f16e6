/*
 * Ingress mirror that only writes pushes and clears to the debug log, passing the source id and
 * full JSON as Timber format arguments and forwarding nothing.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.internal;

import androidx.annotation.NonNull;

import com.prirono.bio2.renderer.sharedmodule.bridge.service.UnityTransportPushIngressMirror;

import timber.log.Timber;

public final class UnityTransportPushIngressLogger implements UnityTransportPushIngressMirror {

    @Override
    public void pushTransportJson(@NonNull String sourceId, @NonNull String json) {
        Timber.d("Unity ingress mirror push from %s: %s", sourceId, json);
    }

    @Override
    public void clearTransportJson(@NonNull String sourceId) {
        Timber.d("Unity ingress mirror cleared by %s", sourceId);
    }
}
