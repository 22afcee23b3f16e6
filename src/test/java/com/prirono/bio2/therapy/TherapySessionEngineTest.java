package com.prirono.bio2.therapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prirono.bio2.therapy.model.SignalState;
import com.prirono.bio2.therapy.model.TherapyOutput;
import com.prirono.bio2.therapy.protocol.ProtocolRepository;
import com.prirono.bio2.therapy.session.TherapySessionEngine;
import com.prirono.bio2.therapy.world.WorldState;
import com.prirono.bio2.therapy.world.WorldStateMapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TherapySessionEngineTest {

    private static SignalState signal(long time, int gsr, int temperature, int heartRate, double coherence) {
        return new SignalState(time, 7, "good", 1500, gsr, 0, 0, temperature, heartRate, 20, coherence);
    }

    @Test
    public void sessionMovesThroughTheDefaultProtocolsPhasesByElapsedTime() {
        TherapySessionEngine engine = new TherapySessionEngine(new ProtocolRepository().getDefaultProtocol(), "sanctuary");
        assertNull(engine.update(signal(System.currentTimeMillis(), 500, 3300, 70, 40)).getCurrentPhaseId());

        long start = System.currentTimeMillis();
        engine.start();
        List<String> phases = new ArrayList<>();
        List<String> prompts = new ArrayList<>();
        for (long second : new long[]{1, 59, 61, 300, 500, 590, 900}) {
            TherapyOutput output = engine.update(signal(start + second * 1000, 500, 3300, 70, 40));
            phases.add(output.getCurrentPhaseId());
            prompts.add(output.getGuidancePrompt());
        }
        assertEquals(Arrays.asList("arrival", "arrival", "slow_breathing", "heart_coherence",
                "hand_warming", "closing", "closing"), phases);
        assertEquals("welcome_to_the_sanctuary", prompts.get(0));
        assertEquals("rest_in_the_sanctuary", prompts.get(6));
    }

    @Test
    public void levelsFollowThePhaseTargetsAndTheSessionsFirstReadings() {
        TherapySessionEngine engine = new TherapySessionEngine(new ProtocolRepository().getDefaultProtocol(), "sanctuary");
        WorldStateMapper mapper = new WorldStateMapper();
        long start = System.currentTimeMillis();
        engine.start();
        // arrival: heart rate target 80, coherence 30, gsr_rise 0.20, temp_rise 0.02
        engine.update(signal(start + 1000, 500, 3000, 0, 0));
        TherapyOutput output = engine.update(signal(start + 2000, 550, 3030, 120, 15));
        assertEquals(0.5, output.getCalmLevel(), 1e-9);
        assertEquals(0.5, output.getHarmonyLevel(), 1e-9);
        assertEquals(0.5, output.getTensionLevel(), 1e-9);
        assertEquals(0.5, output.getWarmthLevel(), 1e-9);

        WorldState world = mapper.map(engine.update(signal(start + 3000, 400, 3300, 40, 90)));
        assertEquals(1.0, world.getCalmLevel(), 0);
        assertEquals(1.0, world.getHarmonyLevel(), 0);
        assertEquals(0.0, world.getTensionLevel(), 0);
        assertEquals(1.0, world.getWarmthLevel(), 0);
        assertNull(mapper.map(null));
    }
}
