package com.miderio.handler;

/**
 * Receives the outcome of a payment: failed, succeeded with order ids, or canceled.
 */
public abstract class PaymentHandler {
	public abstract void onPaymentFailed();
	public abstract void onPaymentSuccess(String orderId, String cpId);
	public abstract void onPaymentCanceled();
	public abstract void onDebug(String msg);
}
