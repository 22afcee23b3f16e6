/*
 * Turns a scene control update into an engine command packet. It copies the sequence number and
 * timestamps, works out how old the update was on delivery, and replaces each of the seven scene
 * directives with its enum name. A null update, or a null message inside one, still produces a
 * packet, with zeros and "UNKNOWN" filling the gaps.
 */
package com.prirono.bio2.runtime.presentation.engine.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.service.EngineCommandMapper;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlMessage;
import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;

public final class DefaultEngineCommandMapper implements EngineCommandMapper {

    @Override
    public EngineCommandPacket map(SceneControlUpdate update) {
        SceneControlMessage message = update == null ? null : update.getSceneControlMessage();
        long deliveredAtMs = update == null ? 0L : update.getDeliveredAtMs();
        long publishedAtMs = update == null ? 0L : update.getSourcePublishedAtMs();
        // Clamped at zero so clock skew never gives a negative age: delivered 1500 and published
        // 1200 gives 300, while delivered 1000 and published 1200 gives 0.
        long freshnessAgeMs = Math.max(0L, deliveredAtMs - publishedAtMs);
        return new EngineCommandPacket(
                update == null ? 0L : update.getSequenceNumber(),
                publishedAtMs,
                deliveredAtMs,
                freshnessAgeMs,
                enumName(message == null ? null : message.getGroundingDirective()),
                enumName(message == null ? null : message.getStimulationDirective()),
                enumName(message == null ? null : message.getMotionDirective()),
                enumName(message == null ? null : message.getAudioDirective()),
                enumName(message == null ? null : message.getGuidanceDirective()),
                enumName(message == null ? null : message.getWarningDirective()),
                enumName(message == null ? null : message.getSessionDirective())
        );
    }

    /**
     * Uses name(), which is fixed by the enum constant, so the strings stay stable even if
     * toString is overridden.
     */
    private static String enumName(Enum<?> value) {
        return value == null ? "UNKNOWN" : value.name();
    }
}
