package com.prirono.bio2.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.prirono.bio2.core.G;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorFrameParsingTest {
    private final List<Bundle> frames = new CopyOnWriteArrayList<>();
    private final BfaDeviceController.ConnectionListener listener = new BfaDeviceController.ConnectionListener() {
        @Override public void onConnected() {}
        @Override public void onAttached() {}
        @Override public void onDetached() {}
        @Override public void onDataReceived2(Bundle data) { frames.add(data); }
        @Override public void onPermissionDenied() {}
        @Override public void onNoData() {}
    };

    /** A 40-byte BFA packet: reader serial 0x04B5, layout version, fields from byte 8 on, chip id. */
    static byte[] bfa(int version, int first) {
        byte[] p = new byte[40];
        p[0] = 'B'; p[1] = 'F'; p[2] = 'A'; p[3] = 0x04; p[4] = (byte) 0xB5; p[7] = (byte) version;
        for (int i = 8; i < 34; i += 2) { p[i] = (byte) (first + i); p[i + 1] = 0x01; }
        for (int i = 34; i < 40; i++) p[i] = (byte) (0xA0 + i);
        return p;
    }

    private static int le(byte[] p, int at) { return (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8; }

    @Test
    public void bfaPacketsAreFramedAcrossChunksAndReadByLayoutVersion() {
        G.simulating = true;
        BfaDeviceController usb = new BfaDeviceController(RuntimeEnvironment.getApplication(), listener);
        byte[] v2 = bfa(2, 0x10), v0 = bfa(0, 0x40);
        byte[] stream = new byte[3 + 80];
        stream[0] = 'B'; stream[1] = 'F'; stream[2] = 'x';
        System.arraycopy(v2, 0, stream, 3, 40);
        System.arraycopy(v0, 0, stream, 43, 40);
        for (int at = 0; at < stream.length; at += 7) usb.processDataStream(Arrays.copyOfRange(stream, at, Math.min(stream.length, at + 7)));

        assertEquals(2, frames.size());
        Bundle f = frames.get(0);
        assertEquals(0x04B5, f.getInt(BfaDeviceController.DATA_SENSOR_SERIAL));
        assertArrayEquals(Arrays.copyOfRange(v2, 34, 40), f.getByteArray(BfaDeviceController.DATA_SENSOR_CHIP));
        String[] consecutive = {BfaDeviceController.DATA_BVP, BfaDeviceController.DATA_GSR, BfaDeviceController.DATA_TEMP,
                BfaDeviceController.DATA_RESP, BfaDeviceController.DATA_RESP2, BfaDeviceController.DATA_BPHEG,
                BfaDeviceController.DATA_PRESSURE, BfaDeviceController.DATA_PRESSURE2, BfaDeviceController.DATA_PRESSURE3,
                BfaDeviceController.DATA_RES, BfaDeviceController.DATA_RES2, BfaDeviceController.DATA_CO2};
        for (int i = 0; i < consecutive.length; i++) assertEquals(consecutive[i], le(v2, 8 + 2 * i), f.getInt(consecutive[i]));
        assertTrue(f.containsKey(BfaDeviceController.DATA_TIME));

        f = frames.get(1);
        assertEquals(le(v0, 8), f.getInt(BfaDeviceController.DATA_BVP));
        assertEquals(le(v0, 12), f.getInt(BfaDeviceController.DATA_GSR));
        assertEquals(le(v0, 16), f.getInt(BfaDeviceController.DATA_TEMP));
        assertEquals(le(v0, 20), f.getInt(BfaDeviceController.DATA_RESP));
        assertEquals(le(v0, 25), f.getInt(BfaDeviceController.DATA_RESP2));
        assertEquals(le(v0, 30), f.getInt(BfaDeviceController.DATA_BPHEG));
        assertEquals(le(v0, 32), f.getInt(BfaDeviceController.DATA_PRESSURE3));
        assertFalse(f.containsKey(BfaDeviceController.DATA_CO2));
        assertEquals(0x04B5, G.bfa_reader_serial_no);
    }

    /** A 20-byte SV packet: type 0x50 (two BVP/GSR pairs) or 0x54 (two BVP, GSR, temp, resp). */
    private static byte[] sv(int type, int counter, int base) {
        byte[] p = new byte[20];
        p[0] = 'S'; p[1] = 'V'; p[2] = (byte) type; p[3] = (byte) counter;
        for (int i = 4; i < 20; i += 2) p[i] = (byte) (base + i);
        return p;
    }

    @Test
    public void svPacketsQueueOneOrTwoSamplesAndAreHandedOnWithABacklogOfThirty() throws Exception {
        G.simulating = true;
        BfaDeviceController ble = new BfaDeviceController(RuntimeEnvironment.getApplication(), listener) {};
        byte[] odd = sv(0x54, 1, 0x20), even = sv(0x50, 2, 0x60);
        byte[] chunk = new byte[45];
        chunk[0] = 'x';
        System.arraycopy(odd, 0, chunk, 1, 20);
        System.arraycopy(even, 0, chunk, 21, 20);
        System.arraycopy(sv(0x54, 3, 0), 0, chunk, 41, 4);
        ble.processDataStream(chunk);
        ble.processDataStream(Arrays.copyOfRange(sv(0x54, 3, 0), 4, 20));
        // 1 + 2 + 1 samples queued; nothing leaves until more than 30 wait.
        Thread.sleep(100);
        assertEquals(0, frames.size());
        for (int i = 0; i < 14; i++) ble.processDataStream(sv(0x50, 2 * i, i));
        long until = System.currentTimeMillis() + 5000;
        while (frames.size() < 1 && System.currentTimeMillis() < until) Thread.sleep(10);
        Thread.sleep(100);
        ble.close();
        assertEquals(32 - 30, frames.size());

        Bundle first = frames.get(0);
        assertEquals(le(odd, 4), first.getInt(BfaDeviceController.DATA_BVP));
        assertEquals(le(odd, 12), first.getInt(BfaDeviceController.DATA_GSR));
        assertEquals(le(odd, 14), first.getInt(BfaDeviceController.DATA_TEMP));
        assertEquals(le(odd, 16), first.getInt(BfaDeviceController.DATA_RESP));
        Bundle second = frames.get(1);
        assertEquals(le(even, 4), second.getInt(BfaDeviceController.DATA_BVP));
        assertEquals(le(even, 12), second.getInt(BfaDeviceController.DATA_GSR));
        assertFalse(second.containsKey(BfaDeviceController.DATA_TEMP));
        assertTrue(second.containsKey(BfaDeviceController.DATA_TIME));
    }

    @Test
    public void anSvPacketSplitAfterJunkIsStillReadAsTwentyBytes() throws Exception {
        G.simulating = true;
        BfaDeviceController ble = new BfaDeviceController(RuntimeEnvironment.getApplication(), listener) {};
        byte[] odd = sv(0x54, 1, 0x20), chunk = new byte[22];
        System.arraycopy(odd, 0, chunk, 10, 12);
        ble.processDataStream(chunk);
        ble.processDataStream(Arrays.copyOfRange(odd, 12, 20));
        for (int i = 0; i < 15; i++) ble.processDataStream(sv(0x50, 2 * i, i));
        long until = System.currentTimeMillis() + 5000;
        while (frames.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(10);
        ble.close();
        assertEquals(le(odd, 4), frames.get(0).getInt(BfaDeviceController.DATA_BVP));
    }
}
