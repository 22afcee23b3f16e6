/*
 * Debug-logs each scene state it receives through Timber as one line, ignoring null states.
 */
package com.prirono.bio2.renderer.sandbox.internal;

import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sandbox.model.RendererSandboxSceneState;
import com.prirono.bio2.renderer.sandbox.service.SandboxRendererConsumer;

import java.util.Locale;

import timber.log.Timber;

public final class RendererSandboxStateLogger implements SandboxRendererConsumer.Listener {

    @Override
    public void onRendererSandboxState(@Nullable RendererSandboxSceneState state) {
        if (state == null) {
            return;
        }
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale; guidance
        // emphasis and warning visibility are left out of the line.
        Timber.d(String.format(
                Locale.US,
                "Renderer sandbox state: seq=%d ground=%s stim=%s motion=%s audio=%s phase=%s freshness=%dms",
                state.getSequenceNumber(),
                state.getGroundingVisualMode(),
                state.getStimulationVisualBand(),
                state.getMotionBand(),
                state.getAudioBand(),
                state.getSessionPhase(),
                state.getFreshnessAgeMs()
        ));
    }
}
