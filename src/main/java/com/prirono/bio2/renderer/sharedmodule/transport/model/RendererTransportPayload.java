/*
 * Immutable carrier for one renderer transport message: a message type and schema version wrapping
 * a single engine command packet. Every field is final and set once by a constructor with no
 * checks, so nulls and any string values pass through unchanged and callers must validate them.
 * The nested packet holds ordering and timing numbers beside the string-valued presentation
 * settings.
 */
package com.prirono.bio2.renderer.sharedmodule.transport.model;

public final class RendererTransportPayload {
    private final String messageType;
    private final String schemaVersion;
    /**
     * May be null; the constructor accepts whatever packet it is given.
     */
    private final EngineCommandPayload commandPacket;

    public RendererTransportPayload(String messageType, String schemaVersion, EngineCommandPayload commandPacket) {
        this.messageType = messageType;
        this.schemaVersion = schemaVersion;
        this.commandPacket = commandPacket;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public EngineCommandPayload getCommandPacket() {
        return commandPacket;
    }

    /**
     * Flat, immutable command record; only the constructor sets its fields, and every getter
     * returns the stored value with no conversion.
     */
    public static final class EngineCommandPayload {
        /**
         * Carried as given; nothing here checks that it increases from one packet to the next.
         */
        private final long sequenceNumber;
        private final long sourcePublishedAtMs;
        private final long deliveredAtMs;
        /**
         * Stored separately rather than derived, so it need not equal deliveredAtMs minus
         * sourcePublishedAtMs; times of 1000 and 1250 may arrive with any age value.
         */
        private final long freshnessAgeMs;
        /**
         * The string fields are free text here; this class enforces no set of allowed values.
         */
        private final String groundingDirective;
        private final String stimulationBand;
        private final String motionBand;
        private final String audioBand;
        private final String guidanceEmphasis;
        private final String warningVisibility;
        private final String sessionMode;

        public EngineCommandPayload(
                long sequenceNumber,
                long sourcePublishedAtMs,
                long deliveredAtMs,
                long freshnessAgeMs,
                String groundingDirective,
                String stimulationBand,
                String motionBand,
                String audioBand,
                String guidanceEmphasis,
                String warningVisibility,
                String sessionMode
        ) {
            this.sequenceNumber = sequenceNumber;
            this.sourcePublishedAtMs = sourcePublishedAtMs;
            this.deliveredAtMs = deliveredAtMs;
            this.freshnessAgeMs = freshnessAgeMs;
            this.groundingDirective = groundingDirective;
            this.stimulationBand = stimulationBand;
            this.motionBand = motionBand;
            this.audioBand = audioBand;
            this.guidanceEmphasis = guidanceEmphasis;
            this.warningVisibility = warningVisibility;
            this.sessionMode = sessionMode;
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

        public long getFreshnessAgeMs() {
            return freshnessAgeMs;
        }

        public String getGroundingDirective() {
            return groundingDirective;
        }

        public String getStimulationBand() {
            return stimulationBand;
        }

        public String getMotionBand() {
            return motionBand;
        }

        public String getAudioBand() {
            return audioBand;
        }

        public String getGuidanceEmphasis() {
            return guidanceEmphasis;
        }

        public String getWarningVisibility() {
            return warningVisibility;
        }

        public String getSessionMode() {
            return sessionMode;
        }
    }
}
