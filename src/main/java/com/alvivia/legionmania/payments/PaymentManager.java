/*
 * Lazily builds one shared PaymentManager. createPayProcessor returns a new processor on every
 * call, matching the option first against the channel name and then against the fixed gamecomb
 * option.
 */
package com.alvivia.legionmania.payments;

import com.alvivia.legionmania.AppChannel;

/**
 * Picks the payment processor for the option the game passes to AppChannel.pay.
 */
public class PaymentManager {
    private static PaymentManager instance = null;

    public static PaymentManager getInstance() {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * @return the processor for the option, or null for an option this channel doesn't know.
     */
    public PaymentProcessor createPayProcessor(String option) {
        // Both tests call equals with the option as the argument, so a null option matches neither
        // and yields null.
        if (AppChannel.getChannelName().equals(option)) {
            return new GooglePlayPayProcessor();
        }
        if ("gamecomb".equals(option)) {
            return new GameCombPayProcessor();
        }
        return null;
    }
}
