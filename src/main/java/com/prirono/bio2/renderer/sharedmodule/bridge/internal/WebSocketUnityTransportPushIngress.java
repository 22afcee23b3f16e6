/*
 * Publishes renderer transport JSON to a local WebSocket server, ignoring the source id in both
 * push and clear. Both methods are synchronized, so publishes from one instance reach the server
 * one at a time.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.internal;

import androidx.annotation.NonNull;

import com.prirono.bio2.network.LocalWebSocketServer;
import com.prirono.bio2.renderer.sharedmodule.bridge.service.UnityTransportPushIngressMirror;

public final class WebSocketUnityTransportPushIngress implements UnityTransportPushIngressMirror {

    private final LocalWebSocketServer server;

    public WebSocketUnityTransportPushIngress(@NonNull LocalWebSocketServer server) {
        this.server = server;
    }

    @Override
    public synchronized void pushTransportJson(@NonNull String sourceId, @NonNull String json) {
        if (json != null) {
            server.publishPresentationJson(json);
        }
    }

    @Override
    public synchronized void clearTransportJson(@NonNull String sourceId) {
        // A clear is sent as a fixed JSON object holding only a schemaVersion field, not as an
        // empty string.
        server.publishPresentationJson("{\"schemaVersion\":\"pico_renderer_clear_v1\"}");
    }
}
