/*
 * Immutable snapshot of a renderer relay's status: its path and whether it is configured, the time
 * and source id of the last write, whether a payload exists and its size, a stale flag and the
 * last error text. The constructor stores each argument unchanged, and every getter returns one
 * stored value.
 */
package com.prirono.bio2.renderer.sharedmodule.bridge.model;

public final class RendererRelayStatus {
    private final String relayPath;
    private final boolean relayConfigured;
    private final long lastWriteEpochMs;
    private final String lastPayloadSourceId;
    /**
     * Independent of payloadSizeBytes, since nothing here keeps the two consistent, so read both.
     */
    private final boolean hasPayload;
    private final int payloadSizeBytes;
    /**
     * Taken as given and not derived here from lastWriteEpochMs or the current time.
     */
    private final boolean stale;
    /**
     * No check is made, so this may be null.
     */
    private final String lastError;

    public RendererRelayStatus(
            String relayPath,
            boolean relayConfigured,
            long lastWriteEpochMs,
            String lastPayloadSourceId,
            boolean hasPayload,
            int payloadSizeBytes,
            boolean stale,
            String lastError
    ) {
        this.relayPath = relayPath;
        this.relayConfigured = relayConfigured;
        this.lastWriteEpochMs = lastWriteEpochMs;
        this.lastPayloadSourceId = lastPayloadSourceId;
        this.hasPayload = hasPayload;
        this.payloadSizeBytes = payloadSizeBytes;
        this.stale = stale;
        this.lastError = lastError;
    }

    public String getRelayPath() {
        return relayPath;
    }

    public boolean isRelayConfigured() {
        return relayConfigured;
    }

    public long getLastWriteEpochMs() {
        return lastWriteEpochMs;
    }

    public String getLastPayloadSourceId() {
        return lastPayloadSourceId;
    }

    public boolean hasPayload() {
        return hasPayload;
    }

    public int getPayloadSizeBytes() {
        return payloadSizeBytes;
    }

    public boolean isStale() {
        return stale;
    }

    public String getLastError() {
        return lastError;
    }
}
