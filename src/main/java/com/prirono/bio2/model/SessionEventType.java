/*
 * Maps session event kinds to integer codes; ProtocolMessage writes the code as the first int of a
 * SESSION_EVENT payload, and getByValue turns a received code back into its kind.
 */
package com.prirono.bio2.model;

public enum SessionEventType {
    SESSION_STARTED(1),
    MAX_SESSION_LEN(2012),
    GH_EVT_NET_CONNECTED(4000),
    GH_EVT_SERVER_UNREACHABLE(4001),
    GH_EVT_SERVER_OK(4002),
    GH_EVT_FAILED_TO_PLAY_MEDIA(4003),
    GH_EVT_POWER_DISCONNECTED(4004),
    GH_EVT_POWER_CONNECTED(4005),
    GH_EVT_NET_DISCONNECTED(4006),
    BIO_HARDWARE_CONNECTED(4007),
    BIO_HARDWARE_NOT_CONNECTED(4008),
    SESSION_FINISHED(9999),
    ;
    private int value;

    private SessionEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Checks each constant in declaration order and returns the first match; codes are sparse (1,
     * 2012, 4000 to 4008, 9999), so any other value throws IllegalArgumentException.
     */
    public static SessionEventType getByValue(int requestedValue) {
        for (SessionEventType val : SessionEventType.values()) {
            if (val.value == requestedValue)
                return val;
        }
        throw new IllegalArgumentException("No session event type defined with value " + requestedValue);
    }
}
