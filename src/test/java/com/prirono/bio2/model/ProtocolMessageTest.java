package com.prirono.bio2.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.prirono.bio2.core.G;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolMessageTest {

    private static ByteBuffer header(ProtocolMessage m, MessageType type, int sequence) {
        ByteBuffer in = ByteBuffer.wrap(m.buffer).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("HRV", new String(m.buffer, 0, 3));
        in.position(3);
        assertEquals(type.getValue(), in.get());
        assertEquals(m.buffer.length, in.getInt());
        assertEquals(sequence, in.getInt());
        return in;
    }

    @Test
    public void packetsCarryHeaderSamplesAndTimestampLittleEndian() {
        G.g_UsrNum = 1001;
        G.session_number = 0x01020304;
        ProtocolMessage.packetSequenceNumber = 0;

        ProtocolMessage bvp = ProtocolMessage.createBvpMessage(new short[]{0x1234, 0x0102}, new short[]{50, -2}, 7000L);
        ByteBuffer in = header(bvp, MessageType.BVP, 1);
        assertEquals(1001, in.getInt());
        assertEquals(0x01020304, in.getInt());
        assertEquals(-2, in.getShort(20 + 2));
        assertEquals(0x34, bvp.buffer[24]);
        assertEquals(0x02, bvp.buffer[25]);
        assertEquals(7000L, in.getLong(26));
        assertEquals(34, bvp.buffer.length);

        ProtocolMessage temp = ProtocolMessage.createTtempMessage(new short[]{33, 34}, 8000L);
        in = header(temp, MessageType.TTEMP, 2);
        assertEquals(34.0, in.getDouble(28), 0);
        assertEquals(8000L, in.getLong(36));

        ProtocolMessage pres3 = ProtocolMessage.createMessage2(MessageType.PRES3, new short[]{9}, 9000L);
        header(pres3, MessageType.PRES3, 3);

        // Session events: the comment's windows-1255 bytes follow its length; the "Ex" form puts
        // its id where the session number goes.
        String comment = "אבג 12";
        ProtocolMessage started = ProtocolMessage.createSessionStartedMessageWithComment(500L, comment);
        in = header(started, MessageType.SESSION_EVENT, 4);
        assertEquals(SessionEventType.SESSION_STARTED.getValue(), in.getInt(20));
        assertEquals(500L, in.getLong(24));
        byte[] text = comment.getBytes(Charset.forName("windows-1255"));
        assertEquals(text.length, in.getInt(36));
        assertArrayEquals(text, Arrays.copyOfRange(started.buffer, 40, started.buffer.length));

        ProtocolMessage finished = ProtocolMessage.createEventMessage(SessionEventType.SESSION_FINISHED, 600L, 0, "Session End");
        in = header(finished, MessageType.SESSION_EVENT, 5);
        assertEquals(9999, in.getInt(20));
        assertEquals(40, finished.buffer.length);
        ProtocolMessage ex = ProtocolMessage.createEventMessageEx(SessionEventType.GH_EVT_SERVER_OK, 1L, 3, 77, "");
        assertEquals(77, ByteBuffer.wrap(ex.buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(16));

        for (String bad : new String[]{null, "日本", new String(new char[51]).replace('\0', 'a')}) {
            try {
                ProtocolMessage.createSessionStartedMessageWithComment(0L, bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
