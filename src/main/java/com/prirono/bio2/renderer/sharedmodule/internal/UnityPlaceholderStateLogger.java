/*
 * Debug-logs each placeholder state that a UnityEnvelopeConsumer pushes, as one Timber line with
 * the sequence number, grounding, the three bands, session phase and freshness.
 */
package com.prirono.bio2.renderer.sharedmodule.internal;

import com.prirono.bio2.renderer.sharedmodule.model.UnityPlaceholderState;
import com.prirono.bio2.renderer.sharedmodule.service.UnityEnvelopeConsumer;

import java.util.Locale;

import timber.log.Timber;

public final class UnityPlaceholderStateLogger implements UnityEnvelopeConsumer.Listener {
    @Override
    public void onUnityPlaceholderState(UnityPlaceholderState state) {
        // A null state is skipped rather than formatted.
        if (state == null) {
            return;
        }

        // Locale.US keeps the digits from %d in ASCII on any device locale. Guidance emphasis and
        // warning visibility are not included.
        Timber.d(String.format(
                Locale.US,
                "Unity handoff state: seq=%d ground=%s stim=%s motion=%s audio=%s phase=%s freshness=%dms",
                state.getSequenceNumber(),
                state.getGroundingMode(),
                state.getStimulationBand(),
                state.getMotionBand(),
                state.getAudioBand(),
                state.getSessionPhase(),
                state.getFreshnessAgeMs()
        ));
    }
}
