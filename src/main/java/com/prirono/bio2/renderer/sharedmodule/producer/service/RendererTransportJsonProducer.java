/*
 * Contract for a start/stop source of transport JSON that pushes each string with its source id to
 * listeners and keeps the latest.
 */
package com.prirono.bio2.renderer.sharedmodule.producer.service;

public interface RendererTransportJsonProducer {
    interface Listener {
        void onRendererTransportJson(String sourceId, String json);
    }

    void start();

    void stop();

    void subscribe(Listener listener);

    void unsubscribe(Listener listener);

    String getLatestJson();

    String getSourceId();
}
