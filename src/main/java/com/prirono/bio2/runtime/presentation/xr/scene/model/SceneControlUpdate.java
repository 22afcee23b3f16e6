/*
 * Wraps one SceneControlMessage with a sequence number and published/delivered millisecond stamps
 * of the same kind XrCommandUpdate carries; SceneControlMapper returns it and RendererPrepBridge
 * delivers it to SceneControlListener instances or through getLatestSceneControlUpdate.
 */
package com.prirono.bio2.runtime.presentation.xr.scene.model;

/** Immutable freshness wrapper around one renderer-neutral scene control message. */
public final class SceneControlUpdate {

    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    private final SceneControlMessage sceneControlMessage;

    public SceneControlUpdate(long sequenceNumber, long sourcePublishedAtMs, long deliveredAtMs, SceneControlMessage sceneControlMessage) {
        // No argument is checked, so getSceneControlMessage returns null when null was passed,
        // even though the message class itself never holds nulls.
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.sceneControlMessage = sceneControlMessage;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public long getSourcePublishedAtMs() {
        return sourcePublishedAtMs;
    }

    public long getDeliveredAtMs() {
        return deliveredAtMs;
    }

    public SceneControlMessage getSceneControlMessage() {
        return sceneControlMessage;
    }
}
