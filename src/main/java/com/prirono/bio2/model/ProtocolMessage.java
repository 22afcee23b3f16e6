package com.prirono.bio2.model;

import com.prirono.bio2.core.G;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Builds binary packets: a 20-byte header (ASCII "HRV", type byte, packet length, sequence number,
 * user number, session ID), then a type-specific payload. Every multi-byte field is little-endian.
 */
public class ProtocolMessage {
    public byte[] buffer;
    public MessageType messageType;

    /**
     * Shared by every factory, and each one increments it before building. The first packet
     * therefore carries 1, and the header always holds the incremented value.
     */
    public static int packetSequenceNumber = 0;

    private static final String TAG = ProtocolMessage.class.getName();

    private static final String HRV_HEADER = "HRV";

    /**
     * 3 + 1 + 4 + 4 + 4 + 4 = 20 bytes, so every payload starts at offset 20.
     */
    private static final int STATIC_MESSAGE_DATA_LENGTH =
            HRV_HEADER.getBytes().length + // Header
                    1 + // Message Type
                    4 + // Packet Length
                    4 + // Packet Sequence number
                    4 + // User number
                    4; // Session ID

    /**
     * Allocates exactly messageLength bytes and fills the header. Callers must pass the full
     * packet length, header included, because the same value is written into the length field.
     */
    private ProtocolMessage(MessageType messageType, int messageLength) {
        this.messageType = messageType;
        this.buffer = new byte[messageLength];
        buildStaticMessageData(this, messageType, messageLength);
    }

    /**
     * Copies the array so later changes by the caller do not reach this message. messageType stays
     * null here, so toString reports type=null.
     */
    public ProtocolMessage(byte[] buffer) {
        this.buffer = Arrays.copyOf(buffer, buffer.length);
    }

    public static ProtocolMessage createBvpMessage(short[] ppgReading, short[] bvpReading, long timestampMs) {
        // BVP protocol message: BVP values followed by PPG values

        packetSequenceNumber++;
        int position; // Next byte position to write to

        // Example: 10 BVP and 10 PPG samples give 20 + 20 + 10 + 8 = 58 bytes.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        bvpReading.length * 2 + // Each BVP value is a short
                        ppgReading.length +     // Each PPG value is represented in one byte
                        8;           // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.BVP, packetLength);

        // Write BVP values
        position = STATIC_MESSAGE_DATA_LENGTH;

        position += ProtocolMessage.putShortArray(message.buffer, bvpReading, position);

        // Write PPG values
        for (int i = 0; i < ppgReading.length; i++) {
            // Low-order byte, or the high-order byte on big-endian platforms
            byte byteValueToPut = (byte) (ppgReading[i] & 0xFF);
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                byteValueToPut = (byte) (ppgReading[i] >> 8 & 0xFF);
            }
            message.buffer[position] = byteValueToPut;
            ++position;
        }

        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        // A mismatch is only logged; the message is still returned as built.
        if (position != packetLength) {
            Timber.d("BVP message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTgsrMessage(short[] gsrReading, long timestampMs) {
        // GSR protocol message

        packetSequenceNumber++;
        int position; // Next byte position to write to

        // Example: 5 GSR samples give 20 + 10 + 8 = 38 bytes.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        gsrReading.length * 2 + // Each GSR value is 2 bytes in length
                        8;            // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.TGSR, packetLength);

        // Write GSR values
        position = STATIC_MESSAGE_DATA_LENGTH;

        position += ProtocolMessage.putShortArray(message.buffer, gsrReading, position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("TGSR message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTtempMessage(short[] tempReading, long timestampMs) {
        // Temperature protocol message

        packetSequenceNumber++;
        int position; // Next byte position to write to

        // Example: 4 readings give 20 + 4 * 8 + 8 = 60 bytes.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        tempReading.length * 8 + // Each temperature value is a double
                        8; // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.TTEMP, packetLength);

        // Write temp values
        position = STATIC_MESSAGE_DATA_LENGTH;

        for (short val : tempReading) {
            // Each short is widened to a double and takes 8 bytes, which matches the length
            // computed above.
            position += ProtocolMessage.putDouble(message.buffer, val, position);
        }
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("TTEMP message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTrespMessage(short[] tempReading, short[] respReading, long timestampMs) {
        // Temperature and Respiration unified protocol message

        packetSequenceNumber++;
        int position; // Next byte position to write to

        // Temperature values come first, then respiration. No count is written for either array,
        // so the boundary between them cannot be recovered from the packet alone.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        tempReading.length * 2 + // Each temperature value is a short
                        respReading.length * 2 + // Each respiration value is a short
                        8; // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.TRESP, packetLength);

        // Write temp values
        position = STATIC_MESSAGE_DATA_LENGTH;

        position += ProtocolMessage.putShortArray(message.buffer, tempReading, position);

        // Write resp values
        position += ProtocolMessage.putShortArray(message.buffer, respReading, position);

        // Write timestamp
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("TRESP message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createBphegMessage(short[] bhegValues, long timestampMs) {
        // BPHEG system message

        packetSequenceNumber++;
        int position; // Next byte position to write to

        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        bhegValues.length * 2 + // Each BHEG value is a short
                        8;            // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.BPHEG, packetLength);

        // Write BHEG values
        position = STATIC_MESSAGE_DATA_LENGTH;
        position += ProtocolMessage.putShortArray(message.buffer, bhegValues, position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
        }

        return message;
    }

    public static ProtocolMessage createPressureMessage(short[] pressureValues, long timestampMs) {
        // PRES system message

        packetSequenceNumber++;
        int position; // Next byte position to write to

        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        pressureValues.length * 2 + // Each pressure value is a short
                        8;            // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(MessageType.PRES, packetLength);

        // Write pressure values
        position = STATIC_MESSAGE_DATA_LENGTH;
        position += ProtocolMessage.putShortArray(message.buffer, pressureValues, position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
        }

        return message;
    }

    /**
     * Same layout as the PRES and BPHEG builders. The caller's type goes into the header byte, so
     * only its low 8 bits are kept.
     */
    public static ProtocolMessage createMessage2(final MessageType messageType, short[] reading, long timestampMs) {
        // Generic system message of short values of the given type

        packetSequenceNumber++;
        int position; // Next byte position to write to

        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        reading.length * 2 + // Each value is a short
                        8;            // Timestamp is longSize bytes

        ProtocolMessage message = new ProtocolMessage(messageType, packetLength);

        // Write values
        position = STATIC_MESSAGE_DATA_LENGTH;
        position += ProtocolMessage.putShortArray(message.buffer, reading, position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);

        if (position != packetLength) {
            Timber.d("BPHEG message | position %d does not match message length %d", position, packetLength);
        }

        return message;
    }

    public static ProtocolMessage createEventMessageEx(final SessionEventType eventType, final long timestampMs,
                                                       int value, int uniID, String str) {
        packetSequenceNumber++;
        int position; // Next byte position to write to

        // 20 = event type (4) + timestamp (8) + value (4) + text length (4). No text bytes follow,
        // so the packet is always 40 bytes.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        20;                          // Event message is event type, timestamp, value and text length

        ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

        // Write unique identifier over the session ID field of the header
        int position2 = STATIC_MESSAGE_DATA_LENGTH;
        byte[] tmpBuffer2 = allocateByteBuffer(4).putInt(uniID).array();
        System.arraycopy(tmpBuffer2, 0, message.buffer, position2 - 4, tmpBuffer2.length);

        // Write event message specific data
        position = STATIC_MESSAGE_DATA_LENGTH;
        position += ProtocolMessage.putInt(message.buffer, eventType.getValue(), position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);
        position += ProtocolMessage.putInt(message.buffer, value, position);
        position += ProtocolMessage.putInt(message.buffer, 0, position); // Length of text being sent

        if (position != packetLength) {
            Timber.d("Event message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;

    }

    public static ProtocolMessage createEventMessage(final SessionEventType eventType, final long timestampMs,
                                                     final int value, final String notes) {
        final byte[] notesBytes = new byte[0];
        return createEventMessageBytes(eventType, timestampMs, value, notesBytes);
    }

    public static ProtocolMessage createSessionStartedMessageWithComment(final long timestampMs, final String comment) {
        validateSessionComment(comment);
        // Uses the same charset the validation checked, so the result is at most 50 bytes.
        final byte[] notesBytes = comment.getBytes(Charset.forName("windows-1255")); // Will write number of bytes specified in the protocol
        return createEventMessageBytes(SessionEventType.SESSION_STARTED, timestampMs, 0, notesBytes);
    }

    /**
     * Throws IllegalArgumentException for null, for text the charset cannot represent, and for
     * more than 50 encoded bytes. An empty string passes.
     */
    public static void validateSessionComment(final String comment) {
        if (comment == null) {
            throw new IllegalArgumentException("Missing session comment");
        }
        final Charset charset = Charset.forName("windows-1255");
        final byte[] commentAsBytes = comment.getBytes(charset);
        final String commentAfterConversionToBytesAndBack = new String(commentAsBytes, charset);
        // The round trip catches characters that getBytes would otherwise replace without any
        // error.
        if (!comment.equals(commentAfterConversionToBytesAndBack) || commentAsBytes.length > 50) {
            throw new IllegalArgumentException("Session comment cannot fit the legacy protocol");
        }
    }

    private static ProtocolMessage createEventMessageBytes(final SessionEventType eventType,
                                                          final long timestampMs,
                                                          final int value,
                                                          final byte[] commentBytes) {
        packetSequenceNumber++;
        int position; // Next byte position to write to

        // Example: a 50-byte comment gives 20 + 20 + 50 = 90 bytes; an empty one gives 40.
        final int packetLength =
                STATIC_MESSAGE_DATA_LENGTH +
                        20 + // Event message is event type, timestamp, value and length of text being sent
                        commentBytes.length;

        ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

        // Write event message specific data
        position = STATIC_MESSAGE_DATA_LENGTH;

        position += ProtocolMessage.putInt(message.buffer, eventType.getValue(), position);
        position += ProtocolMessage.putLong(message.buffer, timestampMs, position);
        position += ProtocolMessage.putInt(message.buffer, value, position);
        // The length is written before the text so the variable-length tail can be delimited.
        position += ProtocolMessage.putInt(message.buffer, commentBytes.length, position); // Length of text being sent
        System.arraycopy(commentBytes, 0, message.buffer, position, commentBytes.length); // Copy text as bytes
        position += commentBytes.length;

        if (position != packetLength) {
            Timber.d("Event message | position=" + position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    /**
     * Writes bytes 0-19 and returns 20. It reads packetSequenceNumber, so the caller must
     * increment it first. Only the low 8 bits of the type value are stored.
     */
    private static int buildStaticMessageData(ProtocolMessage message, final MessageType messageType, final int packetLength) {

        int position = 0;

        // Write header characters and corresponding length
        final byte[] hrvHeaderBytes = HRV_HEADER.getBytes();
        System.arraycopy(hrvHeaderBytes, 0, message.buffer, position, hrvHeaderBytes.length);
        position += hrvHeaderBytes.length;

        // Write message type
        message.buffer[position++] = (byte) (messageType.getValue() & 0xFF);

        // Write packet length
        position += ProtocolMessage.putInt(message.buffer, packetLength, position);

        // Sequence number
        position += ProtocolMessage.putInt(message.buffer, packetSequenceNumber, position);

        // User number
        position += ProtocolMessage.putInt(message.buffer, G.g_UsrNum, position);

        // Unique Session ID
        position += ProtocolMessage.putInt(message.buffer, G.session_number, position);
        return position;
    }

    @Override
    public String toString() {
        return "type=" + messageType + ", length=" + buffer.length + " bytes";
    }

    /**
     * Every numeric field passes through here, so this single order setting fixes the byte order
     * of the whole packet.
     */
    private static ByteBuffer allocateByteBuffer(int bufferSize) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(bufferSize);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer;
    }

    /**
     * These helpers return the number of bytes written so callers can advance position. Example:
     * putInt of 1 writes 01 00 00 00.
     */
    private static int putInt(byte[] buffer, int val, int position) {
        byte[] tmpBuffer = allocateByteBuffer(4).putInt(val).array();
        System.arraycopy(tmpBuffer, 0, buffer, position, tmpBuffer.length);
        return tmpBuffer.length;
    }

    private static int putLong(byte[] buffer, long val, int position) {
        byte[] tmpBuffer = allocateByteBuffer(8).putLong(val).array();
        System.arraycopy(tmpBuffer, 0, buffer, position, tmpBuffer.length);
        return tmpBuffer.length;
    }

    private static int putDouble(byte[] buffer, double val, int position) {
        byte[] tmpBuffer = allocateByteBuffer(8).putDouble(val).array();
        System.arraycopy(tmpBuffer, 0, buffer, position, tmpBuffer.length);
        return tmpBuffer.length;
    }

    /**
     * asShortBuffer takes the byte order the buffer has at that moment, so each short goes out
     * little-endian. An empty array writes nothing and returns 0.
     */
    private static int putShortArray(byte[] buffer, short[] values, int position) {
        ByteBuffer bb = allocateByteBuffer(values.length * 2);
        bb.asShortBuffer().put(values);
        byte[] tmpBuffer = bb.array();
        System.arraycopy(tmpBuffer, 0, buffer, position, tmpBuffer.length);
        return tmpBuffer.length;
    }
}
