/*
 * Logs each engine command packet as one debug line through Timber, showing its sequence number,
 * grounding directive, stimulation and motion bands, session mode and freshness age. Null packets
 * are skipped.
 */
package com.prirono.bio2.runtime.presentation.engine.internal;

import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.service.RendererAdapterBridge;

import java.util.Locale;

import timber.log.Timber;

public final class EngineCommandLogger implements RendererAdapterBridge.EnginePacketListener {

    @Override
    public void onEngineCommandPacket(EngineCommandPacket packet) {
        if (packet == null) {
            return;
        }
        // Locale.US keeps the number formatting the same whatever the device locale.
        Timber.d(String.format(
                Locale.US,
                "Engine packet #%d: grounding=%s stimulation=%s motion=%s session=%s freshness=%dms",
                packet.getSequenceNumber(),
                packet.getGroundingDirective(),
                packet.getStimulationBand(),
                packet.getMotionBand(),
                packet.getSessionMode(),
                packet.getFreshnessAgeMs()
        ));
    }
}
