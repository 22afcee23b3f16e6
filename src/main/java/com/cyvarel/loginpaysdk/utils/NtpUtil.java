package com.cyvarel.loginpaysdk.utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Network time by SNTP. Until a server has answered, the local clock is used.
 */
public class NtpUtil {
    private static final String TAG = "NtpUtil";
    private static final String NTP_HOST = "pool.ntp.org";
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static volatile long offset = 0;

    public static long getTime() {
        return System.currentTimeMillis() + offset;
    }

    public static void getNTPTimeAsync(final TimeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    offset = queryTime() - System.currentTimeMillis();
                } catch (Exception e) {
                    LogUtil.w(TAG, "ntp failed: " + e);
                }
                if (callback != null) {
                    callback.onTime(getTime());
                }
            }
        }).start();
    }

    private static long queryTime() throws Exception {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(5000);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1b; // version 3, client mode
            InetAddress address = InetAddress.getByName(NTP_HOST);
            socket.send(new DatagramPacket(buffer, buffer.length, address, 123));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long seconds = 0;
            long fraction = 0;
            for (int i = 0; i < 4; i++) {
                seconds = (seconds << 8) | (buffer[40 + i] & 0xff);
                fraction = (fraction << 8) | (buffer[44 + i] & 0xff);
            }
            return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
        } finally {
            socket.close();
        }
    }
}
