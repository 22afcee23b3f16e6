/*
 * Fans each push and clear out to a fixed list of mirrors in array order, so one producer can feed
 * several ingress targets at once, such as a logger and a WebSocket publisher.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sharedmodule.bridge.service.UnityTransportPushIngressMirror;

public final class CompositeUnityTransportPushIngressMirror implements UnityTransportPushIngressMirror {

    private final UnityTransportPushIngressMirror[] delegates;

    public CompositeUnityTransportPushIngressMirror(@Nullable UnityTransportPushIngressMirror... mirrors) {
        // A null varargs array becomes an empty one, making every call a no-op; the array is kept
        // as passed, not copied, and null entries are skipped at call time.
        this.delegates = mirrors == null ? new UnityTransportPushIngressMirror[0] : mirrors;
    }

    @Override
    public void pushTransportJson(@NonNull String sourceId, @NonNull String json) {
        // An exception from one mirror propagates and the mirrors after it are not called.
        for (UnityTransportPushIngressMirror mirror : delegates) {
            if (mirror != null) {
                mirror.pushTransportJson(sourceId, json);
            }
        }
    }

    @Override
    public void clearTransportJson(@NonNull String sourceId) {
        for (UnityTransportPushIngressMirror mirror : delegates) {
            if (mirror != null) {
                mirror.clearTransportJson(sourceId);
            }
        }
    }
}
