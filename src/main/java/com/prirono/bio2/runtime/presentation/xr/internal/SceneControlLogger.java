/*
 * Writes one debug log line for each scene control update received from the renderer prep bridge,
 * with the sequence number and five directives of its message.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.scene.model.SceneControlUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.RendererPrepBridge;

import java.util.Locale;

import timber.log.Timber;

public final class SceneControlLogger implements RendererPrepBridge.SceneControlListener {
    @Override
    public void onSceneControlUpdate(SceneControlUpdate update) {
        // Updates without a message are skipped; past this check each directive is read through
        // name(), so each must be present.
        if (update == null || update.getSceneControlMessage() == null) {
            return;
        }
        // Locale.US keeps the number formatting independent of the device locale.
        Timber.d(String.format(
                Locale.US,
                "Scene control update #%d: grounding=%s motion=%s audio=%s warning=%s session=%s",
                update.getSequenceNumber(),
                update.getSceneControlMessage().getGroundingDirective().name(),
                update.getSceneControlMessage().getMotionDirective().name(),
                update.getSceneControlMessage().getAudioDirective().name(),
                update.getSceneControlMessage().getWarningDirective().name(),
                update.getSceneControlMessage().getSessionDirective().name()
        ));
    }
}
