/*
 * Safety evaluation contract: combines physiological state, signal quality, connection state, and
 * the session, offline and protocol flags with the previous status to produce a new SafetyStatus.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SignalQualityFrame;

public interface SafetyManagerRuntime {
    SafetyStatus evaluate(
            PhysiologicalState physiologicalState,
            SignalQualityFrame signalQualityFrame,
            DeviceConnectionState connectionState,
            boolean hasActiveSession,
            boolean offlineMode,
            boolean hasProtocol,
            SafetyStatus previousStatus
    );
}
