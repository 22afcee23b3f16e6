/*
 * Immutable cache record for one stored JSON payload, tagged with a cache key, optional patient
 * and session, version, payload kind, store and expiry times, and a source tag or cursor. The
 * constructor defaults a missing kind to RUNTIME, and isExpired() decides staleness from
 * expiresAtMs against a supplied clock. Equality and hashing cover all nine fields.
 */
package com.prirono.bio2.runtime.model;

import java.util.Objects;

public final class RuntimeCacheEntry {
    /**
     * Kinds of cached payload; a null passed to the constructor becomes RUNTIME.
     */
    public enum PayloadType {
        BOOTSTRAP,
        RUNTIME,
        PROTOCOL,
        SUMMARY
    }

    private final String cacheKey;
    private final Integer patientNumber;
    private final String sessionId;
    private final String payloadVersion;
    private final PayloadType payloadType;
    private final long storedAtMs;
    private final long expiresAtMs;
    /**
     * Raw JSON text kept as given; this class neither parses nor checks it.
     */
    private final String payloadJson;
    private final String sourceEtagOrCursor;

    public RuntimeCacheEntry(
            String cacheKey,
            Integer patientNumber,
            String sessionId,
            String payloadVersion,
            PayloadType payloadType,
            long storedAtMs,
            long expiresAtMs,
            String payloadJson,
            String sourceEtagOrCursor) {
        this.cacheKey = cacheKey;
        this.patientNumber = patientNumber;
        this.sessionId = sessionId;
        this.payloadVersion = payloadVersion;
        // Defaulting here means getPayloadType() and equals() never see null for this field.
        this.payloadType = payloadType != null ? payloadType : PayloadType.RUNTIME;
        this.storedAtMs = storedAtMs;
        this.expiresAtMs = expiresAtMs;
        this.payloadJson = payloadJson;
        this.sourceEtagOrCursor = sourceEtagOrCursor;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Integer getPatientNumber() {
        return patientNumber;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPayloadVersion() {
        return payloadVersion;
    }

    public PayloadType getPayloadType() {
        return payloadType;
    }

    public long getStoredAtMs() {
        return storedAtMs;
    }

    public long getExpiresAtMs() {
        return expiresAtMs;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public String getSourceEtagOrCursor() {
        return sourceEtagOrCursor;
    }

    /**
     * Same rule as the protocol freshness check: an expiresAtMs of 0 or less never expires, and
     * expiry is strict, so with expiresAtMs 5000, now 5000 is live and now 5001 is expired.
     * storedAtMs plays no part.
     */
    public boolean isExpired(long nowMs) {
        return expiresAtMs > 0L && nowMs > expiresAtMs;
    }

    /**
     * Enum fields compare with == since each constant is a single instance; strings and the boxed
     * patient number use Objects.equals, so two nulls match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuntimeCacheEntry)) {
            return false;
        }
        RuntimeCacheEntry that = (RuntimeCacheEntry) other;
        return storedAtMs == that.storedAtMs
                && expiresAtMs == that.expiresAtMs
                && Objects.equals(cacheKey, that.cacheKey)
                && Objects.equals(patientNumber, that.patientNumber)
                && Objects.equals(sessionId, that.sessionId)
                && Objects.equals(payloadVersion, that.payloadVersion)
                && payloadType == that.payloadType
                && Objects.equals(payloadJson, that.payloadJson)
                && Objects.equals(sourceEtagOrCursor, that.sourceEtagOrCursor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                cacheKey,
                patientNumber,
                sessionId,
                payloadVersion,
                payloadType,
                storedAtMs,
                expiresAtMs,
                payloadJson,
                sourceEtagOrCursor);
    }
}
