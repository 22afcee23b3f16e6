/*
 * Converts renderer transport envelopes to and from a flat JSON string through an intermediate
 * payload model. toPayload and fromPayload copy fields one-to-one between EngineCommandPacket and
 * EngineCommandPayload, and both replace null or empty strings with the same per-field defaults,
 * so the two directions agree on what a missing value becomes. toJson writes a fixed key order by
 * hand. payloadFromJson reads it back with plain string searches instead of a JSON parser, so it
 * depends on the compact layout toJson produces. A failure while parsing yields the default
 * payload with a null command packet.
 */
package com.prirono.bio2.renderer.sharedmodule.transport.internal;

import com.prirono.bio2.renderer.sharedmodule.transport.model.RendererTransportPayload;
import com.prirono.bio2.renderer.sharedmodule.transport.service.RendererTransportJsonCodec;
import com.prirono.bio2.runtime.presentation.engine.model.EngineCommandPacket;
import com.prirono.bio2.runtime.presentation.engine.model.RendererTransportEnvelope;

public final class DefaultRendererTransportJsonCodec implements RendererTransportJsonCodec {
    @Override
    public RendererTransportPayload toPayload(RendererTransportEnvelope envelope) {
        // With a null envelope the packet is null and the header falls back to
        // "engine_command_packet" and "v1". That default payload is what payloadFromJson returns
        // for blank or unparsable input.
        EngineCommandPacket commandPacket = envelope == null ? null : envelope.getCommandPacket();
        // Numeric fields are copied unchanged; only the strings get defaults. For example, an
        // empty groundingDirective becomes "UNKNOWN" and a null audioBand becomes "SILENT".
        RendererTransportPayload.EngineCommandPayload payloadPacket = commandPacket == null
                ? null
                : new RendererTransportPayload.EngineCommandPayload(
                commandPacket.getSequenceNumber(),
                commandPacket.getSourcePublishedAtMs(),
                commandPacket.getDeliveredAtMs(),
                commandPacket.getFreshnessAgeMs(),
                safe(commandPacket.getGroundingDirective(), "UNKNOWN"),
                safe(commandPacket.getStimulationBand(), "QUIET"),
                safe(commandPacket.getMotionBand(), "HOLD"),
                safe(commandPacket.getAudioBand(), "SILENT"),
                safe(commandPacket.getGuidanceEmphasis(), "NONE"),
                safe(commandPacket.getWarningVisibility(), "NONE"),
                safe(commandPacket.getSessionMode(), "PREPARE")
        );
        return new RendererTransportPayload(
                safe(envelope == null ? null : envelope.getMessageType(), "engine_command_packet"),
                safe(envelope == null ? null : envelope.getSchemaVersion(), "v1"),
                payloadPacket
        );
    }

    @Override
    public RendererTransportEnvelope fromPayload(RendererTransportPayload payload) {
        if (payload == null) {
            // A null payload gives the same default header and no packet, mirroring
            // toPayload(null).
            return new RendererTransportEnvelope("engine_command_packet", "v1", null);
        }
        RendererTransportPayload.EngineCommandPayload commandPayload = payload.getCommandPacket();
        EngineCommandPacket commandPacket = commandPayload == null
                ? null
                : new EngineCommandPacket(
                commandPayload.getSequenceNumber(),
                commandPayload.getSourcePublishedAtMs(),
                commandPayload.getDeliveredAtMs(),
                commandPayload.getFreshnessAgeMs(),
                safe(commandPayload.getGroundingDirective(), "UNKNOWN"),
                safe(commandPayload.getStimulationBand(), "QUIET"),
                safe(commandPayload.getMotionBand(), "HOLD"),
                safe(commandPayload.getAudioBand(), "SILENT"),
                safe(commandPayload.getGuidanceEmphasis(), "NONE"),
                safe(commandPayload.getWarningVisibility(), "NONE"),
                safe(commandPayload.getSessionMode(), "PREPARE")
        );
        return new RendererTransportEnvelope(
                safe(payload.getMessageType(), "engine_command_packet"),
                safe(payload.getSchemaVersion(), "v1"),
                commandPacket
        );
    }

    @Override
    public String toJson(RendererTransportEnvelope envelope) {
        // Going through toPayload applies the defaults before writing. A null envelope is written
        // as {"messageType":"engine_command_packet","schemaVersion":"v1","commandPacket":null}.
        RendererTransportPayload payload = toPayload(envelope);
        StringBuilder builder = new StringBuilder();
        // escape handles backslash and double quote, the two sequences extractString reverses when
        // reading.
        builder.append("{\"messageType\":\"").append(escape(payload.getMessageType())).append("\"")
                .append(",\"schemaVersion\":\"").append(escape(payload.getSchemaVersion())).append("\"")
                .append(",\"commandPacket\":");
        if (payload.getCommandPacket() == null) {
            builder.append("null");
        } else {
            RendererTransportPayload.EngineCommandPayload packet = payload.getCommandPacket();
            // Longs are written as bare decimal digits with an optional leading minus, the only
            // characters extractLong collects.
            builder.append("{\"sequenceNumber\":").append(packet.getSequenceNumber())
                    .append(",\"sourcePublishedAtMs\":").append(packet.getSourcePublishedAtMs())
                    .append(",\"deliveredAtMs\":").append(packet.getDeliveredAtMs())
                    .append(",\"freshnessAgeMs\":").append(packet.getFreshnessAgeMs())
                    .append(",\"groundingDirective\":\"").append(escape(packet.getGroundingDirective())).append("\"")
                    .append(",\"stimulationBand\":\"").append(escape(packet.getStimulationBand())).append("\"")
                    .append(",\"motionBand\":\"").append(escape(packet.getMotionBand())).append("\"")
                    .append(",\"audioBand\":\"").append(escape(packet.getAudioBand())).append("\"")
                    .append(",\"guidanceEmphasis\":\"").append(escape(packet.getGuidanceEmphasis())).append("\"")
                    .append(",\"warningVisibility\":\"").append(escape(packet.getWarningVisibility())).append("\"")
                    .append(",\"sessionMode\":\"").append(escape(packet.getSessionMode())).append("\"")
                    .append('}');
        }
        builder.append('}');
        return builder.toString();
    }

    @Override
    public RendererTransportPayload payloadFromJson(String json) {
        // Null, empty or whitespace-only input gives the default payload without scanning.
        if (json == null || json.trim().length() == 0) {
            return toPayload(null);
        }
        try {
            // extractString takes the first match anywhere in the string. The header keys are
            // written before the packet block, so for toJson output the first hit is the top-level
            // value.
            String messageType = safe(extractString(json, "messageType"), "engine_command_packet");
            String schemaVersion = safe(extractString(json, "schemaVersion"), "v1");
            // Null when the packet is written as null, is absent, or its braces never balance, so
            // the payload then has no command packet.
            String commandBlock = extractObject(json, "commandPacket");
            RendererTransportPayload.EngineCommandPayload commandPacket = commandBlock == null
                    ? null
                    : new RendererTransportPayload.EngineCommandPayload(
                    extractLong(commandBlock, "sequenceNumber", 0L),
                    extractLong(commandBlock, "sourcePublishedAtMs", 0L),
                    extractLong(commandBlock, "deliveredAtMs", 0L),
                    extractLong(commandBlock, "freshnessAgeMs", 0L),
                    safe(extractString(commandBlock, "groundingDirective"), "UNKNOWN"),
                    safe(extractString(commandBlock, "stimulationBand"), "QUIET"),
                    safe(extractString(commandBlock, "motionBand"), "HOLD"),
                    safe(extractString(commandBlock, "audioBand"), "SILENT"),
                    safe(extractString(commandBlock, "guidanceEmphasis"), "NONE"),
                    safe(extractString(commandBlock, "warningVisibility"), "NONE"),
                    safe(extractString(commandBlock, "sessionMode"), "PREPARE")
            );
            return new RendererTransportPayload(messageType, schemaVersion, commandPacket);
        } catch (RuntimeException ignored) {
            return toPayload(null);
        }
    }

    @Override
    public RendererTransportEnvelope fromJson(String json) {
        // Parses to a payload first, so every default from payloadFromJson and fromPayload applies
        // before the envelope is built.
        return fromPayload(payloadFromJson(json));
    }

    /**
     * Null and "" are both replaced; a whitespace-only string is kept as it is.
     */
    private static String safe(String value, String fallback) {
        return value != null && value.length() > 0 ? value : fallback;
    }

    private static String escape(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b\ becomes a\"b\\.
        String safe = safe(value, "");
        return safe.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String extractString(String json, String key) {
        // The marker allows no space after the colon, which matches toJson's compact output; a
        // spaced value reads as absent.
        String marker = "\"" + key + "\":\"";
        int start = json.indexOf(marker);
        if (start < 0) {
            return null;
        }
        int valueStart = start + marker.length();
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char ch = json.charAt(valueEnd);
            // A backslash escapes the next character, so a quote after it belongs to the value.
            if (ch == '\\') {
                valueEnd += 2;
                continue;
            }
            if (ch == '"') {
                break;
            }
            valueEnd++;
        }
        // Running off the end without a closing quote returns null, and the caller's default
        // applies. This includes a trailing backslash that jumps the index past the end.
        if (valueEnd >= json.length()) {
            return null;
        }
        // Unescaping runs in the reverse order of escape: \" first, then \\. For example, a\"b\\
        // becomes a"b\.
        return json.substring(valueStart, valueEnd).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static long extractLong(String json, String key, long fallback) {
        // The value must follow the colon directly. A quoted, spaced or null value collects no
        // digits, and the fallback is returned.
        String marker = "\"" + key + "\":";
        int start = json.indexOf(marker);
        if (start < 0) {
            return fallback;
        }
        int valueStart = start + marker.length();
        int valueEnd = valueStart;
        while (valueEnd < json.length()) {
            char ch = json.charAt(valueEnd);
            // A minus is accepted anywhere in the run, so "12-3" is collected whole and then
            // rejected by parseLong, which payloadFromJson catches.
            if ((ch >= '0' && ch <= '9') || ch == '-') {
                valueEnd++;
                continue;
            }
            break;
        }
        // No characters collected, as in "sequenceNumber":null, returns the fallback instead of
        // parsing an empty string.
        if (valueEnd <= valueStart) {
            return fallback;
        }
        return Long.parseLong(json.substring(valueStart, valueEnd));
    }

    private static String extractObject(String json, String key) {
        // The explicit null form is checked first, because searching for the object marker alone
        // could otherwise find a later block.
        String nullMarker = "\"" + key + "\":null";
        if (json.contains(nullMarker)) {
            return null;
        }
        String marker = "\"" + key + "\":{";
        int start = json.indexOf(marker);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        // The marker ends with the opening brace, so the scan starts on it (hence the −1) and
        // depth becomes 1 at once. The substring returned includes both outer braces; for example,
        // "commandPacket":{"a":{}} yields {"a":{}}.
        for (int index = start + marker.length() - 1; index < json.length(); index++) {
            char ch = json.charAt(index);
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    return json.substring(start + marker.length() - 1, index + 1);
                }
            }
        }
        // Unbalanced braces give null, so the payload ends up with no command packet.
        return null;
    }
}
