/*
 * Implements PaymentProcessor as a processor that reports itself unavailable, and whose prepare
 * and show steps do nothing with their arguments.
 */
package com.alvivia.legionmania.payments;

import com.alvivia.legionmania.HandlerActivity;

public class GameCombPayProcessor implements PaymentProcessor {
    @Override
    public boolean isAvailable(HandlerActivity context) {
        // Gives false for every context, null included, because the argument is never read.
        return false;
    }

    @Override
    public void prepare(HandlerActivity context) {

    }

    @Override
    public void show(final HandlerActivity context, String cbUrl, String key, String productName, String description, int count, float money, float price, float oldPrice) {
    }
}
