/*
 * Writes one debug log line for each serialized XR update, with sequence number, intent,
 * grounding, stimulation and freshness age in milliseconds.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;
import com.prirono.bio2.runtime.presentation.xr.transport.model.SerializedXrCommandUpdate;

import java.util.Locale;

import timber.log.Timber;

public final class SerializedXrCommandLogger implements RendererPrepBridge.SerializedListener {
    @Override
    public void onSerializedXrUpdate(SerializedXrCommandUpdate update) {
        if (update == null) {
            return;
        }
        // The serializer already turned the levels into strings, so they print directly without
        // name(); only a null update is skipped.
        Timber.d(String.format(
                Locale.US,
                "Serialized XR update #%d: intent=%s grounding=%s stimulation=%s freshness=%dms",
                update.getSequenceNumber(),
                update.getIntentCategory(),
                update.getGroundingMode(),
                update.getStimulationLevel(),
                update.getFreshnessAgeMs()
        ));
    }
}
