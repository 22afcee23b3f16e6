/*
 * Writes a one-line debug summary of each presentation update through Timber. It shows the
 * sequence number, intent, session state, offline and stale flags, connection label and signal
 * quality.
 */
package com.prirono.bio2.runtime.presentation.internal;

import com.prirono.bio2.runtime.presentation.model.RuntimePresentationModel;
import com.prirono.bio2.runtime.presentation.model.RuntimePresentationUpdate;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationBridge;

import java.util.Locale;

import timber.log.Timber;

public final class RuntimePresentationLogger implements RuntimePresentationBridge.Listener {

    @Override
    public void onPresentationUpdate(RuntimePresentationUpdate update) {
        // Updates without a model, intent or status are skipped, because the format below reads
        // from both.
        if (update == null || update.getPresentationModel() == null) {
            return;
        }
        RuntimePresentationModel model = update.getPresentationModel();
        if (model.getTherapeuticIntent() == null || model.getRuntimeStatus() == null) {
            return;
        }

        // Locale.US keeps the formatting stable across devices. A missing signal-health view is
        // logged as "unknown".
        Timber.d(String.format(
                Locale.US,
                "Runtime presentation update #%d: intent=%s session=%s offline=%s stale=%s connection=%s quality=%s",
                update.getSequenceNumber(),
                model.getTherapeuticIntent().getIntentCategory().name(),
                model.getRuntimeStatus().getSessionState().name(),
                model.getRuntimeStatus().isOfflineMode(),
                model.getRuntimeStatus().isStalePayload(),
                model.getRuntimeStatus().getConnectionLabel(),
                model.getSignalHealth() == null ? "unknown" : model.getSignalHealth().getQualityLabel()
        ));
    }
}
