/*
 * Pairs one XrCommandFrame with a sequence number and two millisecond timestamps, one for when the
 * source published it and one for when it was delivered; XrCommandBridge hands these to its
 * listeners and XrCommandSerializer flattens them.
 */
package com.prirono.bio2.runtime.presentation.xr.model;

/** Immutable stream wrapper preserving freshness markers and an XR-safe command frame. */
public final class XrCommandUpdate {

    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    private final XrCommandFrame commandFrame;

    public XrCommandUpdate(long sequenceNumber, long sourcePublishedAtMs, long deliveredAtMs, XrCommandFrame commandFrame) {
        // Unlike XrCommandFrame, nothing here checks its arguments, so getCommandFrame returns
        // null if null was passed in.
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.commandFrame = commandFrame;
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

    public XrCommandFrame getCommandFrame() {
        return commandFrame;
    }
}
