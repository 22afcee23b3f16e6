package com.cyvarel.loginpaysdk.pay;

import com.cyvarel.loginpaysdk.pay.channel.PayPalChannel;

import java.util.EnumMap;

/**
 * The pay channels, one object each.
 */
public class PayManager {
    public enum PayChannel {
        PAYPAL
    }

    private static final PayManager instance = new PayManager();

    private final EnumMap<PayChannel, PayPalChannel> channels = new EnumMap<>(PayChannel.class);

    private PayManager() {
        channels.put(PayChannel.PAYPAL, new PayPalChannel());
    }

    public static PayManager getInstance() {
        return instance;
    }

    public PayPalChannel getChannel(PayChannel channel) {
        return channels.get(channel);
    }
}
