/*
 * Logs each XR command update from the command bridge at debug level, one line per update, with
 * the intent and five output levels; guidance strength and session phase are left out.
 */
package com.prirono.bio2.runtime.presentation.xr.internal;

import com.prirono.bio2.runtime.presentation.xr.model.XrCommandFrame;
import com.prirono.bio2.runtime.presentation.xr.model.XrCommandUpdate;
import com.prirono.bio2.runtime.presentation.xr.service.XrCommandBridge;

import java.util.Locale;

import timber.log.Timber;

public final class XrCommandLogger implements XrCommandBridge.Listener {
    @Override
    public void onXrCommandUpdate(XrCommandUpdate update) {
        // Updates with no frame, such as those published for a null presentation update, are
        // skipped instead of being logged with empty fields.
        if (update == null || update.getCommandFrame() == null) {
            return;
        }
        XrCommandFrame frame = update.getCommandFrame();
        // Locale.US keeps the sequence number formatting independent of the device locale.
        Timber.d(String.format(
                Locale.US,
                "XR command update #%d: intent=%s grounding=%s stimulation=%s motion=%s audio=%s warning=%s",
                update.getSequenceNumber(),
                frame.getIntentCategory().name(),
                frame.getGroundingMode().name(),
                frame.getStimulationLevel().name(),
                frame.getMotionLevel().name(),
                frame.getAudioLevel().name(),
                frame.getWarningVisibility().name()
        ));
    }
}
