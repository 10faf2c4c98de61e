package com.miderio.handler;

/**
 * Receives the outcome of a payment: failed, succeeded with the purchase data and its signature, or canceled.
 */
public abstract class PaymentHandler {
	public abstract void onPaymentFailed();
	public abstract void onPaymentSuccess(String data, String sign);
	public abstract void onPaymentCanceled();
	public abstract void onDebug(String msg);
}
