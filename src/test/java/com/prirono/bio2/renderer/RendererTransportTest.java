package com.prirono.bio2.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirono.bio2.renderer.sharedmodule.transport.internal.DefaultRendererTransportJsonCodec;
import com.prirono.bio2.renderer.sharedmodule.transport.internal.JsonRoundTripEnvelopeFeed;
import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RendererTransportTest {

    @Test
    public void envelopeReachesSubscribersThroughItsJson() {
        JsonRoundTripEnvelopeFeed feed = new JsonRoundTripEnvelopeFeed(new DefaultRendererTransportJsonCodec());
        List<RendererTransportEnvelope> seen = new ArrayList<>();
        feed.subscribe(seen::add);
        feed.start();
        feed.onRendererTransportEnvelope(new RendererTransportEnvelope("engine_command", "1",
                new EngineCommandPacket(7, 100, 120, 20, "anchor", "low", "still", "soft", "calm", "hidden", "active")));

        assertEquals(1, seen.size());
        EngineCommandPacket packet = seen.get(0).getCommandPacket();
        assertEquals(7, packet.getSequenceNumber());
        assertEquals(20, packet.getFreshnessAgeMs());
        assertEquals("anchor", packet.getGroundingDirective());
        assertEquals("active", packet.getSessionMode());
        assertTrue(feed.getLatestJson().contains("anchor"));
    }
}
