/*
 * Packs up to 60 fixed 56-byte telemetry records and a UTF-8 context string into one framed
 * message. The body is the records, a two-byte length and the context text. A delta transform over
 * each byte column of the records feeds a raw deflate stream. The compressed form is kept only if
 * it is smaller than the body. The result is a 36-byte little-endian header with a CRC32 of the
 * uncompressed body, followed by the payload.
 */
package com.prirono.bio2.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class PicoTelemetryCodec {
    public static final int HEADER = 36, MAX_RAW = 16 * 1024, RECORD = 56;
    private PicoTelemetryCodec() {}

    public static byte[] encode(long sessionId, int sequence, long startedAt,
            int records, byte[] raw, String context) throws IOException {
        // raw must hold exactly records × 56 bytes; for example, 3 records need 168 bytes. records
        // must fit the one-byte count field, capped at 60.
        if (sessionId <= 0 || sequence < 0 || startedAt < 0 || records < 0
                || records > 60 || raw.length != records * RECORD)
            throw new IOException("telemetry_shape");
        byte[] text = context.getBytes(StandardCharsets.UTF_8);
        if (text.length > 4096) throw new IOException("telemetry_context_size");
        // The largest body is 60 × 56 + 2 + 4096 = 7458 bytes, which fits the signed-short length
        // fields.
        ByteBuffer assembled = ByteBuffer.allocate(raw.length + 2 + text.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(raw).putShort((short) text.length).put(text);
        raw = assembled.array();
        // The clone keeps the context tail as it is, since the loop rewrites only the first
        // records × 56 bytes. With 3 records, column 2 of record 1 moves to index 2 × 3 + 1 = 7
        // and is stored as its difference, mod 256, from record 0's column 2.
        byte[] shuffled = raw.clone();
        // Column-major delta transform of the record bytes to help compression.
        for (int column = 0; column < RECORD; column++) {
            int previous = 0;
            for (int record = 0; record < records; record++) {
                int value = raw[record * RECORD + column] & 255;
                shuffled[column * records + record] = (byte) (value - previous);
                previous = value;
            }
        }
        // nowrap=true produces raw deflate with no zlib header or checksum; the header's CRC32
        // covers integrity instead.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
        byte[] payload;
        try {
            deflater.setInput(shuffled);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                int produced = deflater.deflate(buffer);
                // A zero-byte step before the stream finishes is an error, so the loop cannot spin
                // forever.
                if (produced == 0) throw new IOException("telemetry_compression");
                compressed.write(buffer, 0, produced);
            }
            payload = compressed.toByteArray();
        } finally { deflater.end(); }
        boolean compressed = payload.length < raw.length;
        if (!compressed) payload = raw;
        CRC32 crc = new CRC32();
        // The checksum covers the unshuffled, uncompressed body, so a reader checks it after
        // inflating and undoing the deltas.
        crc.update(raw);
        ByteBuffer out = ByteBuffer.allocate(HEADER + payload.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The header is "PX", version 1, the compressed flag, session id, sequence, start time,
        // record count, a fixed 60, a short 1, then the body length, the payload length and the
        // CRC, for 36 bytes in all.
        out.put((byte) 'P').put((byte) 'X').put((byte) 1)
                .put((byte) (compressed ? 1 : 0)).putLong(sessionId)
                .putInt(sequence).putLong(startedAt).put((byte) records)
                .put((byte) 60).putShort((short) 1)
                .putShort((short) raw.length).putShort((short) payload.length)
                .putInt((int) crc.getValue()).put(payload);
        return out.array();
    }

}
