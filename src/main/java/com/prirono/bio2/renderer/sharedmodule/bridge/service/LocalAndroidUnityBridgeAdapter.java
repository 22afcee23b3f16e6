/*
 * Declares a start/stop lifecycle plus getters for the latest JSON and its source id.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.service;

public interface LocalAndroidUnityBridgeAdapter {
    void start();

    void stop();

    String getLatestJson();

    String getLatestSourceId();
}
