/*
 * Callers get one from PaymentManager.createPayProcessor. isAvailable and prepare take the
 * activity so a processor can check or set up against it; GooglePlayPayProcessor ignores both.
 */
package com.alvivia.legionmania.payments;

import com.alvivia.legionmania.HandlerActivity;

/**
 * One way of paying: show() starts a payment for the product the game names.
 */
public interface PaymentProcessor {
    boolean isAvailable(HandlerActivity context);

    void prepare(HandlerActivity context);

    void show(HandlerActivity context, String cbUrl, String key, String productName, String description, int count, float money, float price, float oldPrice);
}
