/*
 * Maps each message kind to the integer code that ProtocolMessage writes as the single type byte
 * of its header, and maps a received code back to its kind.
 */
package com.prirono.bio2.model;

public enum MessageType {
    HELLO(0),
    SESSION_EVENT(1),
    IBI(2),
    BVP(3),
    HRV(4),
    TGSR(6),
    TTEMP(7),
    TRESP(8),
    RAWFILE(9),
    BPHEG(10),
    PRES(11),
    PRES2(16),
    PRES3(17),
    CO2(13),
    RES(18),
    RES2(19),
    ;
    private int value;

    private MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant, because codes are neither contiguous nor in declaration order, so a
     * gap such as 5 or 12 throws IllegalArgumentException.
     */
    public static MessageType getByValue(int requestedValue) {
        for (MessageType val : MessageType.values()) {
            if (val.value == requestedValue)
                return val;
        }
        throw new IllegalArgumentException("No message type defined with value " + requestedValue);
    }
}
