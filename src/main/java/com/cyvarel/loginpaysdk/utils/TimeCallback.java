package com.cyvarel.loginpaysdk.utils;

public interface TimeCallback {
    /**
     * @param time the network time in milliseconds, or the local time when no server answered
     */
    void onTime(long time);
}
