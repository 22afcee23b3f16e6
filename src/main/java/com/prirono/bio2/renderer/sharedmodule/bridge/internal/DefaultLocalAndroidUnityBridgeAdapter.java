/*
 * Receives transport JSON from a renderer producer and forwards it to an ingress mirror while
 * started. Every call records the latest source id and JSON, even when stopped, so the getters
 * always show the most recent input. Only forwarding depends on the started flag. An empty or null
 * payload becomes a clear for that source instead of a push.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sharedmodule.bridge.service.LocalAndroidUnityBridgeAdapter;
import com.prirono.bio2.renderer.sharedmodule.bridge.service.UnityTransportPushIngressMirror;
import com.prirono.bio2.renderer.sharedmodule.producer.service.RendererTransportJsonProducer;

public final class DefaultLocalAndroidUnityBridgeAdapter implements LocalAndroidUnityBridgeAdapter,
        RendererTransportJsonProducer.Listener {

    private final UnityTransportPushIngressMirror ingressMirror;

    private volatile boolean started;
    private volatile String latestSourceId = "android_unity_bridge_adapter";
    private volatile String latestJson = "";

    public DefaultLocalAndroidUnityBridgeAdapter(@NonNull UnityTransportPushIngressMirror ingressMirror) {
        this.ingressMirror = ingressMirror;
    }

    @Override
    public void start() {
        // Only flips the flag; the stored latest JSON is not replayed, so the mirror sees nothing
        // until the next producer call.
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @NonNull
    @Override
    public String getLatestSourceId() {
        return latestSourceId;
    }

    @NonNull
    @Override
    public String getLatestJson() {
        return latestJson;
    }

    @Override
    public void onRendererTransportJson(@Nullable String sourceId, @Nullable String json) {
        // Null or empty ids fall back to the default id; for example onRendererTransportJson(null,
        // null) while started stores that id and an empty string, then calls clearTransportJson
        // with the default id.
        latestSourceId = sourceId == null || sourceId.length() == 0 ? "android_unity_bridge_adapter" : sourceId;
        latestJson = json == null ? "" : json;
        if (!started || ingressMirror == null) {
            return;
        }
        if (latestJson.length() == 0) {
            ingressMirror.clearTransportJson(latestSourceId);
            return;
        }
        ingressMirror.pushTransportJson(latestSourceId, latestJson);
    }
}
