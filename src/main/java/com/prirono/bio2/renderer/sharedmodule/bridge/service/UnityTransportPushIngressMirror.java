/*
 * Contract for pushing transport JSON tagged with a source id and for clearing it with a reason.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.service;

public interface UnityTransportPushIngressMirror {
    void pushTransportJson(String sourceId, String transportJson);

    void clearTransportJson(String reason);
}
