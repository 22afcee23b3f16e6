/*
 * Immutable envelope that wraps a presentation model with a sequence number and two millisecond
 * timestamps, one for the source publish time and one for the delivery time. The values are stored
 * exactly as passed. There is no null check on the model and no ordering check between the
 * sequence number and the two times.
 */
package com.prirono.bio2.runtime.presentation.model;

public final class RuntimePresentationUpdate {
    private final long sequenceNumber;
    private final long sourcePublishedAtMs;
    private final long deliveredAtMs;
    private final RuntimePresentationModel presentationModel;

    public RuntimePresentationUpdate(
            long sequenceNumber,
            long sourcePublishedAtMs,
            long deliveredAtMs,
            RuntimePresentationModel presentationModel
    ) {
        this.sequenceNumber = sequenceNumber;
        this.sourcePublishedAtMs = sourcePublishedAtMs;
        this.deliveredAtMs = deliveredAtMs;
        this.presentationModel = presentationModel;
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

    public RuntimePresentationModel getPresentationModel() {
        return presentationModel;
    }
}
