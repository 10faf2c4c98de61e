/*
 * Runs StartActivity under Robolectric against LocalBillingService, an in-process billing double
 * installed before each test, and checks purchases end to end through AppChannel.
 * ShadowAppChannel.calls records AppChannel's calls to the game by name with their arguments, so
 * tests count onPayStart, onPayEnd and onAndroidPay. PurchaseDatabase shows what stays stored
 * until the server confirms it.
 */
package com.miderio.legionmania;

import static host.ShadowAppChannel.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvivia.legionmania.AppChannel;
import com.alvivia.legionmania.StartActivity;
import com.android.vending.billing.LocalBillingService;
import com.miderio.engine.MiderioPlatform;
import com.miderio.util.Purchase;
import com.miderio.util.PurchaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The only SKU the double owns or sells here; the tests check only that the reported JSON
	 * contains it.
	 */
	private static final String GEMS = "legionmania_430gems";
	private LocalBillingService billing;
	private StartActivity activity;

	@Before
	public void installBilling() throws Exception {
		billing = LocalBillingService.install();
	}

	private void logIn() {
		AppChannel.setContextParms("u1", "127.0.0.1", 1, 600);
		// Idling runs the work setContextParms posted to the main looper, which starts billing
		// setup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy(String option) {
		// Arguments in the order of PaymentProcessor.show: option, callback URL, SKU key, name,
		// description, count, then money, price and old price.
		AppChannel.pay(option, "", GEMS, "430 gems", "", 1, 9.99f, 9.99f, 9.99f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Purchase stored() {
		// A fresh PurchaseDatabase reads what was stored; null means no purchase is waiting for
		// server confirmation.
		return new PurchaseDatabase(activity).getLocalPurchase();
	}

	@Test
	public void loginRecoversAnOwnedGemAndReportsItAgainUntilConfirmed() throws Exception {
		// Owning the gem before start stands for a purchase left unconsumed, which login must
		// recover.
		billing.own(GEMS);
		activity = Game.start().get();
		logIn();
		// Inventory and consume run on worker threads, so the test polls with await instead of a
		// single idle.
		Game.await(() -> calls("onAndroidPay").size() == 1);
		String json = calls("onAndroidPay").get(0)[0];
		assertTrue(json.contains(GEMS));
		assertFalse(billing.owns(GEMS));
		assertEquals(1, calls("onPayEnd").size());
		assertEquals(json, stored().getOriginalJson());

		// A second login reports the stored purchase again because the server never confirmed it,
		// raising its count to 1.
		logIn();
		Game.await(() -> calls("onAndroidPay").size() == 2 && stored().getCallServerCount() == 1);
		assertEquals(json, calls("onAndroidPay").get(1)[0]);
	}

	@Test
	public void unpaidPurchaseEndsThePaymentWithNothingStored() throws Exception {
		activity = Game.start().get();
		logIn();
		buy("miderio");
		assertTrue(AppChannel.isPaying);
		assertEquals(1, calls("onPayStart").size());
		// Without payNext, the double answers the purchase screen unpaid, so the payment ends with
		// nothing reported or stored.
		billing.answerPurchaseScreen(activity);
		assertEquals(1, calls("onPayEnd").size());
		assertFalse(AppChannel.isPaying);
		assertTrue(calls("onAndroidPay").isEmpty());
		assertNull(stored());
	}

	@Test
	public void paidPurchaseIsConsumedStoredAndReportedUntilConfirmed() throws Exception {
		activity = Game.start().get();
		logIn();
		// Makes the next purchase screen answer with a paid purchase.
		billing.payNext();
		buy("miderio");
		billing.answerPurchaseScreen(activity);
		Game.await(() -> calls("onAndroidPay").size() == 1);
		String json = calls("onAndroidPay").get(0)[0];
		assertTrue(json.contains(GEMS));
		assertFalse(billing.owns(GEMS));
		assertFalse(AppChannel.isPaying);
		Purchase purchase = stored();
		assertEquals(json, purchase.getOriginalJson());

		// The server's confirmation by order id removes the stored purchase.
		AppChannel.onAndroidPaySuccess(purchase.getOrderId());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(stored());
	}

	@Test
	public void purchaseScreenErrorEndsThePaymentWithAToast() {
		activity = Game.start().get();
		logIn();
		buy("miderio");
		// 100001 is the request code the game's purchase uses. RESULT_OK with response code 6
		// reaches the "Problem purchasing item." branch of handleActivityResult, which the game
		// shows as an error toast.
		shadowOf(activity).callOnActivityResult(100001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls("onPayEnd").size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
	}

	@Test
	public void payBeforeBillingIsSetUpFails() {
		activity = Game.start().get();
		// With no login, billing was never set up; the "not set up" text comes from
		// checkSetupDone's exception.
		buy("miderio");
		assertEquals(1, calls("onPayEnd").size());
		assertFalse(AppChannel.isPaying);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not set up"));
	}

	@Test
	public void billingThatCannotBeSetUpIsToldAsAToast() {
		// An unbindable action makes bindService return false, so startSetup reports failure at
		// once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		activity = Game.start().get();
		logIn();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up in-app billing"));
	}

	@Test
	public void otherOptionsStartNoGooglePlayPayment() {
		activity = Game.start().get();
		logIn();
		// gamecomb gets a processor of its own and unknown gets none; neither starts a Google Play
		// payment or a purchase screen.
		buy("gamecomb");
		buy("unknown");
		assertTrue(calls("onPayStart").isEmpty());
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void releaseLetsTheBillingServiceGo() {
		activity = Game.start().get();
		logIn();
		// After release the connection is unbound, and a later purchase still ends its payment.
		MiderioPlatform.getInstance().release();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		buy("miderio");
		assertEquals(1, calls("onPayEnd").size());
	}
}
