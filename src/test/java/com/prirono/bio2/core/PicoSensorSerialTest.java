package com.prirono.bio2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PicoSensorSerialTest {
    @Test
    public void theAdvertisedPrefixIsStrippedBeforeTheSerialsAreCompared() {
        assertEquals("AB12", PicoSensorSerial.normalize(" prirono: ab12 "));
        assertTrue(PicoSensorSerial.matches("ab12", "PriroNo-AB12"));
        assertTrue(PicoSensorSerial.matches("PRIRONO_ab12", "PriroNoAB12"));
    }

    @Test
    public void onlyTheWholeSerialOfAPriroNoAdvertisementMatches() {
        assertFalse(PicoSensorSerial.matches("AB12", "AB12"));
        assertFalse(PicoSensorSerial.matches("AB1", "PriroNo-AB12"));
        assertFalse(PicoSensorSerial.matches("", "PriroNo-"));
        assertFalse(PicoSensorSerial.matches("AB12", null));
        assertEquals("", PicoSensorSerial.normalize("PriroNo-AB 12"));
    }
}
