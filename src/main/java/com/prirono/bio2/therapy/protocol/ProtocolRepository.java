package com.prirono.bio2.therapy.protocol;

import com.prirono.bio2.therapy.model.PhaseDefinition;
import com.prirono.bio2.therapy.model.ProtocolDefinition;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The protocols the app runs locally. Phase targets: heart_rate in bpm, coherence in percent, and
 * gsr_rise and temp_rise as the fractional rise over the session's first reading that counts as
 * full tension or full warmth.
 */
public class ProtocolRepository {

    public ProtocolDefinition getDefaultProtocol() {
        List<PhaseDefinition> phases = Arrays.asList(
                phase("arrival", "settle", 60, Arrays.asList("bvp", "gsr"), 80, 30, 0.20, 0.02),
                phase("slow_breathing", "breathing", 180, Arrays.asList("bvp", "resp"), 75, 45, 0.20, 0.02),
                phase("heart_coherence", "coherence", 180, Arrays.asList("bvp"), 70, 60, 0.20, 0.02),
                phase("hand_warming", "warming", 120, Arrays.asList("temp", "gsr"), 70, 50, 0.15, 0.03),
                phase("closing", "closing", 60, Arrays.asList("bvp"), 72, 50, 0.20, 0.02));
        return new ProtocolDefinition("sanctuary-default", "Calm Sanctuary", 600,
                Arrays.asList("bvp", "gsr", "resp", "temp"), phases);
    }

    private static PhaseDefinition phase(String id, String type, int seconds, List<String> signals,
                                         double heartRate, double coherence, double gsrRise, double tempRise) {
        Map<String, Double> targets = new LinkedHashMap<>();
        targets.put("heart_rate", heartRate);
        targets.put("coherence", coherence);
        targets.put("gsr_rise", gsrRise);
        targets.put("temp_rise", tempRise);
        return new PhaseDefinition(id, type, seconds, signals, targets);
    }
}
