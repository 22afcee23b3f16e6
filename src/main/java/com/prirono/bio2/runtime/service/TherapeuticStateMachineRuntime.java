/*
 * Therapy state machine contract: each transition call takes physiological state, safety status,
 * protocol, connection state, elapsed session milliseconds and offline and protocol-loaded flags,
 * and returns a TherapeuticState; getCurrentState returns the current state.
 */
package com.prirono.bio2.runtime.service;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProtocolDefinitionV2;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.TherapeuticState;

public interface TherapeuticStateMachineRuntime {
    TherapeuticState transition(
            PhysiologicalState physiologicalState,
            SafetyStatus safetyStatus,
            ProtocolDefinitionV2 protocol,
            DeviceConnectionState connectionState,
            long sessionElapsedMs,
            boolean offlineMode,
            boolean protocolLoaded
    );

    TherapeuticState getCurrentState();
}
