package com.prirono.bio2.therapy.session;

import com.prirono.bio2.therapy.model.PhaseDefinition;
import com.prirono.bio2.therapy.model.ProtocolDefinition;
import com.prirono.bio2.therapy.model.SignalState;
import com.prirono.bio2.therapy.model.TherapyOutput;

import java.util.List;
import java.util.Map;

/**
 * Runs a protocol's phases one after another by the time since start, and scores each signal
 * against the current phase's targets. Signals come from the signal thread while start comes from
 * the UI thread, so both are synchronized.
 */
public class TherapySessionEngine {
    private final ProtocolDefinition protocol;
    private final String worldId;
    private long startedAtMs = -1L;
    private int gsrBaseline;
    private int temperatureBaseline;

    public TherapySessionEngine(ProtocolDefinition protocol, String worldId) {
        this.protocol = protocol;
        this.worldId = worldId;
    }

    /** Restarts the phase clock and forgets the previous session's first readings. */
    public synchronized void start() {
        startedAtMs = System.currentTimeMillis();
        gsrBaseline = 0;
        temperatureBaseline = 0;
    }

    /**
     * Signal timestamps are wall-clock milliseconds. Before start, or with no phases, the output
     * has no phase, zero levels and no guidance. After the last phase's time the last phase stays.
     * Levels are not clamped: calm is 1 at the target heart rate and 0 at twice it, harmony is the
     * coherence share of its target, tension and warmth are the GSR and temperature rise over the
     * first positive reading as a share of the phase's gsr_rise and temp_rise.
     */
    public synchronized TherapyOutput update(SignalState signal) {
        PhaseDefinition phase = startedAtMs < 0 ? null : phaseAt(signal.getTimestamp() - startedAtMs);
        if (phase == null) {
            return new TherapyOutput(null, 0, 0, 0, 0, null);
        }
        if (gsrBaseline <= 0) gsrBaseline = signal.getGsr();
        if (temperatureBaseline <= 0) temperatureBaseline = signal.getTemperature();
        Map<String, Double> targets = phase.getTargets();
        double heartRateTarget = target(targets, "heart_rate");
        double coherenceTarget = target(targets, "coherence");
        double gsrRise = target(targets, "gsr_rise");
        double temperatureRise = target(targets, "temp_rise");

        double calm = signal.getHeartRate() > 0 && heartRateTarget > 0
                ? 2.0 - signal.getHeartRate() / heartRateTarget : 0;
        double harmony = coherenceTarget > 0 ? signal.getCoherenceScore() / coherenceTarget : 0;
        double tension = gsrBaseline > 0 && gsrRise > 0
                ? ((double) signal.getGsr() / gsrBaseline - 1.0) / gsrRise : 0;
        double warmth = temperatureBaseline > 0 && temperatureRise > 0
                ? ((double) signal.getTemperature() / temperatureBaseline - 1.0) / temperatureRise : 0;
        return new TherapyOutput(phase.getPhaseId(), calm, harmony, tension, warmth, guidance(phase));
    }

    private PhaseDefinition phaseAt(long elapsedMs) {
        List<PhaseDefinition> phases = protocol.getPhases();
        long phaseEndMs = 0;
        for (PhaseDefinition phase : phases) {
            phaseEndMs += phase.getDurationSeconds() * 1000L;
            if (elapsedMs < phaseEndMs) return phase;
        }
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    private static double target(Map<String, Double> targets, String key) {
        Double value = targets.get(key);
        return value == null ? 0 : value;
    }

    /** Words joined by underscores, as the session screen expects. */
    private String guidance(PhaseDefinition phase) {
        switch (phase.getPhaseType()) {
            case "settle":
                return "welcome_to_the_" + worldId;
            case "breathing":
                return "breathe_in_slowly_and_breathe_out_longer";
            case "coherence":
                return "keep_a_soft_even_rhythm";
            case "warming":
                return "let_warmth_flow_into_your_hands";
            case "closing":
                return "rest_in_the_" + worldId;
            default:
                return null;
        }
    }
}
