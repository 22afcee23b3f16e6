/*
 * Flattens an XR command update into plain numbers and enum names for transport and adds a
 * freshness age. A null update or a null frame still produces a full record, with zero numbers and
 * every level set to UNKNOWN.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandSerializer;
import com.prirono.bio2.runtime.presentation.xr.transport.model.SerializedXrCommandUpdate;

public final class DefaultXrCommandSerializer implements XrCommandSerializer {
    @Override
    public SerializedXrCommandUpdate serialize(XrCommandUpdate update) {
        XrCommandFrame frame = update == null ? null : update.getCommandFrame();
        long deliveredAtMs = update == null ? 0L : update.getDeliveredAtMs();
        long sourcePublishedAtMs = update == null ? 0L : update.getSourcePublishedAtMs();
        return new SerializedXrCommandUpdate(
                update == null ? 0L : update.getSequenceNumber(),
                sourcePublishedAtMs,
                deliveredAtMs,
                Math.max(0L, deliveredAtMs - sourcePublishedAtMs),
                enumName(frame == null ? null : frame.getIntentCategory()),
                enumName(frame == null ? null : frame.getGroundingMode()),
                enumName(frame == null ? null : frame.getStimulationLevel()),
                enumName(frame == null ? null : frame.getMotionLevel()),
                enumName(frame == null ? null : frame.getAudioLevel()),
                enumName(frame == null ? null : frame.getGuidanceStrength()),
                enumName(frame == null ? null : frame.getWarningVisibility()),
                enumName(frame == null ? null : frame.getSessionPhaseCategory())
        );
    }

    /**
     * name() returns the declared constant identifier, which toString overrides cannot change.
     */
    private static String enumName(Enum<?> value) {
        return value == null ? "UNKNOWN" : value.name();
    }
}
