package com.prirono.bio2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.junit.Test;

public class PicoTelemetryCodecTest {

    /** Reads a packet back the way a receiver must: header, inflate, undo the column deltas, CRC. */
    private static byte[] decode(byte[] packet, long session, int sequence, long started, int records) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals('P', in.get()); assertEquals('X', in.get()); assertEquals(1, in.get());
        boolean compressed = in.get() == 1;
        assertEquals(session, in.getLong()); assertEquals(sequence, in.getInt()); assertEquals(started, in.getLong());
        assertEquals(records, in.get()); assertEquals(60, in.get()); assertEquals(1, in.getShort());
        int rawLength = in.getShort(), payloadLength = in.getShort(), crc = in.getInt();
        assertEquals(PicoTelemetryCodec.HEADER + payloadLength, packet.length);
        byte[] payload = Arrays.copyOfRange(packet, PicoTelemetryCodec.HEADER, packet.length), raw;
        if (compressed) {
            byte[] shuffled = new byte[rawLength];
            Inflater inflater = new Inflater(true);
            inflater.setInput(payload);
            assertEquals(rawLength, inflater.inflate(shuffled));
            raw = shuffled.clone();
            for (int column = 0; column < PicoTelemetryCodec.RECORD; column++) {
                int previous = 0;
                for (int record = 0; record < records; record++) {
                    previous = (previous + shuffled[column * records + record]) & 255;
                    raw[record * PicoTelemetryCodec.RECORD + column] = (byte) previous;
                }
            }
        } else {
            raw = payload;
        }
        CRC32 check = new CRC32();
        check.update(raw);
        assertEquals(crc, (int) check.getValue());
        return raw;
    }

    private static byte[] withContext(byte[] records, String context) {
        byte[] text = context.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(records.length + 2 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(records).putShort((short) text.length).put(text).array();
    }

    @Test
    public void packetsRoundTripCompressedOrStoredAndShapesAreChecked() throws Exception {
        byte[] smooth = new byte[60 * 56];
        for (int i = 0; i < smooth.length; i++) smooth[i] = (byte) (i / 56 + i % 56);
        byte[] packet = PicoTelemetryCodec.encode(42L, 7, 1500L, 60, smooth, "{\"packetIndex\":7}");
        assertEquals(1, packet[3]);
        assertArrayEquals(withContext(smooth, "{\"packetIndex\":7}"), decode(packet, 42L, 7, 1500L, 60));

        byte[] noise = new byte[2 * 56];
        new Random(3).nextBytes(noise);
        packet = PicoTelemetryCodec.encode(43L, 0, 0L, 2, noise, "");
        assertEquals(0, packet[3]);
        assertArrayEquals(withContext(noise, ""), decode(packet, 43L, 0, 0L, 2));

        Object[][] bad = {
                {0L, 0, 0L, 1, new byte[56], "", "telemetry_shape"},
                {1L, -1, 0L, 1, new byte[56], "", "telemetry_shape"},
                {1L, 0, 0L, 61, new byte[61 * 56], "", "telemetry_shape"},
                {1L, 0, 0L, 2, new byte[56], "", "telemetry_shape"},
                {1L, 0, 0L, 1, new byte[56], new String(new char[4097]).replace('\0', 'x'), "telemetry_context_size"}};
        for (Object[] c : bad) {
            try {
                PicoTelemetryCodec.encode((Long) c[0], (Integer) c[1], (Long) c[2], (Integer) c[3], (byte[]) c[4], (String) c[5]);
                fail("accepted " + Arrays.toString(c));
            } catch (IOException expected) {
                assertEquals(c[6], expected.getMessage());
            }
        }
    }
}
