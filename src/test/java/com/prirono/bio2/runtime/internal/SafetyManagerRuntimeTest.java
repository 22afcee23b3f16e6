package com.prirono.bio2.runtime.internal;

import static org.junit.Assert.assertEquals;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SafetyStatus.SafetyFlag;
import com.prirono.bio2.runtime.model.SafetyStatus.SafetyLevel;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SignalQualityFrame;

import java.util.EnumSet;

import org.junit.Test;

public class SafetyManagerRuntimeTest {
    private final DefaultSafetyManagerRuntime safety = new DefaultSafetyManagerRuntime();

    private static PhysiologicalState state(double stress, double confidence, double health) {
        return new PhysiologicalState(0L, 70.0, null, null, "unknown", null, stress, 0, 0, 0, confidence, health, null, null);
    }

    private static DeviceConnectionState link(DeviceConnectionState.ConnectionState state) {
        return new DeviceConnectionState(7, state, null, null, 0L, null, null, null, null);
    }

    private static SignalQualityFrame quality(SignalQualityFrame.QualityLabel label) {
        return new SignalQualityFrame("f", SensorFrame.SensorFamily.BVP, 0L, true, 0, 0, 0, 0, 1.0, label);
    }

    private void check(SafetyLevel level, String reason, EnumSet<SafetyFlag> flags, PhysiologicalState p,
                       SignalQualityFrame q, DeviceConnectionState c, boolean stale, boolean paused, boolean degraded) {
        SafetyStatus s = safety.evaluate(p, q, c, stale, paused, degraded, null);
        assertEquals(reason, level, s.getSafetyLevel());
        assertEquals(reason, s.getTriggerReason());
        assertEquals(reason, flags, EnumSet.copyOf(s.getActiveFlags().isEmpty() ? EnumSet.noneOf(SafetyFlag.class) : s.getActiveFlags()));
    }

    @Test
    public void groundingOutranksSafetyModeWhichOutranksCautionAndEveryFlagIsKept() {
        DeviceConnectionState up = link(DeviceConnectionState.ConnectionState.CONNECTED);
        check(SafetyLevel.GROUNDING, "device_disconnect",
                EnumSet.of(SafetyFlag.SIGNAL_LOSS, SafetyFlag.DISCONNECT, SafetyFlag.EXTREME_INSTABILITY, SafetyFlag.APP_PAUSED),
                state(0.97, 0.9, 0.4), null, link(DeviceConnectionState.ConnectionState.DISCONNECTED), false, true, false);
        check(SafetyLevel.GROUNDING, "signal_loss", EnumSet.of(SafetyFlag.SIGNAL_LOSS),
                state(0.2, 0.9, 0.9), quality(SignalQualityFrame.QualityLabel.LOST), up, false, false, false);
        check(SafetyLevel.SAFETY_MODE, "extreme_instability",
                EnumSet.of(SafetyFlag.LOW_CONFIDENCE, SafetyFlag.EXTREME_INSTABILITY),
                state(0.95, 0.3, 0.49), null, up, false, false, false);
        check(SafetyLevel.SAFETY_MODE, "resource_degradation", EnumSet.of(SafetyFlag.RESOURCE_DEGRADATION, SafetyFlag.STALE_PAYLOAD),
                state(0.95, 0.9, 0.5), null, up, true, false, true);
        check(SafetyLevel.CAUTION, "low_confidence", EnumSet.of(SafetyFlag.LOW_CONFIDENCE, SafetyFlag.STALE_PAYLOAD),
                state(0.2, 0.9, 0.9), quality(SignalQualityFrame.QualityLabel.POOR), up, true, false, false);
        check(SafetyLevel.CAUTION, "stale_payload", EnumSet.of(SafetyFlag.STALE_PAYLOAD, SafetyFlag.APP_PAUSED),
                state(0.2, 0.35, 0.9), null, up, true, true, false);
        check(SafetyLevel.CAUTION, "app_paused", EnumSet.of(SafetyFlag.APP_PAUSED), state(0.2, 0.9, 0.9), null, up, false, true, false);
        check(SafetyLevel.NORMAL, SafetyStatus.normal().getTriggerReason(), EnumSet.noneOf(SafetyFlag.class),
                state(0.2, 0.9, 0.9), quality(SignalQualityFrame.QualityLabel.GOOD), null, false, false, false);
    }
}
