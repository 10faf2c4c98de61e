/*
 * Always reports itself available and needs no preparation. show marks AppChannel as paying and
 * tells the game the payment has started, then hands the money and key to MiderioPlatform.pay.
 */
package com.alvivia.legionmania.payments;

import com.alvivia.legionmania.AppChannel;
import com.alvivia.legionmania.HandlerActivity;
import com.miderio.engine.MiderioPlatform;

/**
 * Buys through Google Play: the key the game passes is the SKU. StartActivity's PaymentHandler
 * ends the payment.
 */
public class GooglePlayPayProcessor implements PaymentProcessor {
    @Override
    public boolean isAvailable(HandlerActivity context) {
        return true;
    }

    @Override
    public void prepare(HandlerActivity context) {

    }

    @Override
    public void show(final HandlerActivity context, String cbUrl, String key, String productName, String description, int count, float money, float price, float oldPrice) {
        AppChannel.isPaying = true;
        AppChannel.onPayStart();
        // Only money and key reach the platform; cbUrl, productName, description, count and the
        // three prices are not passed on.
        MiderioPlatform.getInstance().pay(context, money, key);
    }
}
