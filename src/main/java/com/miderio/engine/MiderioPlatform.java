/*
 * Wraps Google Play in-app billing through an IabHelper and keeps bought items in a local
 * PurchaseDatabase, reporting outcomes to a PaymentHandler. init must run first, since it creates
 * the helper and database that every other method uses. startAndDoLeakage sets billing up and
 * queries the inventory, which consumes an owned item; later calls instead replay a locally stored
 * purchase. pay starts a purchase whose result comes back through onActivityResult, then flows
 * from the purchase listener to the consume listener. The consume listener stores the purchase and
 * reports success.
 */
package com.miderio.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miderio.handler.PaymentHandler;
import com.miderio.util.IabHelper;
import com.miderio.util.IabResult;
import com.miderio.util.Inventory;
import com.miderio.util.Purchase;
import com.miderio.util.PurchaseDatabase;

import java.util.Iterator;
import java.util.List;

public class MiderioPlatform {
	private boolean iabInited = false;

	public Context getContext() {
		return ctx;
	}

	public interface PlatformInitCompleteCallback {
		static final int NETWORK_FAILED = -1;
		static final int INIT_FAILED = -2;
		static final int WRONG_CONFIG = -3;
		static final int SUCCESS = 0;

		void onPlatformInitComplete(int code);
	}

	static final String TAG = "MiderioPlaform";

	boolean getIabInited() {
		return iabInited;
	}

	/**
	 * Created on the first getInstance call; later calls return the same object, so its state is
	 * shared by all callers.
	 */
	private static MiderioPlatform instance = null;

	public static final MiderioPlatform getInstance() {
		if (instance == null) {
			instance = new MiderioPlatform();
		}
		return instance;
	}

	private Context ctx;
	private String currentSku;
	private List<String> moreSkus;
	private IabHelper iabHelper;
	private PaymentHandler paymentHandler;
	private PurchaseDatabase purchaseDatabase;

	/**
	 * The context is kept for later dialogs and for pay, which casts it to Activity, so an
	 * Activity should be passed here.
	 */
	public void init(Context ctx, String key, List<String> moreSkus,
			PaymentHandler paymentHandler) {
		this.ctx = ctx;
		this.moreSkus = moreSkus;
		this.paymentHandler = paymentHandler;
		iabHelper = new IabHelper(ctx, key);
		iabHelper.enableDebugLogging(true);
		purchaseDatabase = new PurchaseDatabase(ctx);
	}

	/**
	 * The first call only sets billing up and queries inventory; doLeakage runs only on calls
	 * after setup has succeeded. If setup fails, iabInited stays false and the next call tries
	 * setup again.
	 */
	public void startAndDoLeakage() {
		if (!iabInited) {
			try {
				iabHelper
						.startSetup(new IabHelper.OnIabSetupFinishedListener() {
							public void onIabSetupFinished(IabResult result) {
								Log.d(TAG, "Setup finished.");
								if (!result.isSuccess()) {
									complain("Problem setting up in-app billing: "
											+ result);
								} else {
									iabInited = true;
									Log.d(TAG,
											"Setup successful. Querying inventory.");
									iabHelper.queryInventoryAsync(true,
											moreSkus, mGotInventoryListener);
								}
							}
						});
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		} else {
			doLeakage();
		}
	}

	/**
	 * Runs on a new thread. It reports the purchase returned by getLocalPurchase to the handler
	 * and raises its call-server count by one, so each call reports it again until removePurchase
	 * deletes that order.
	 */
	public void doLeakage() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Purchase leakage = purchaseDatabase
							.getLocalPurchase();
					if (leakage != null && paymentHandler != null) {
						paymentHandler.onPaymentSuccess(leakage
								.getOriginalJson(), leakage.getSignature());
						purchaseDatabase.updateCallServerCount(leakage
								.getOrderId(), leakage.getCallServerCount() + 1);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}

		}).start();
	}

	/**
	 * AlertDialog must be shown on the UI thread with a context that can host a window.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * The message goes to the handler's onDebug as well as the log, so callers see errors even
	 * with logging off.
	 */
	public void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		if (paymentHandler != null) {
			paymentHandler.onDebug(message);
		}
	}

	/**
	 * Checks moreSkus in order and consumes only the first owned SKU that passes verification,
	 * then returns. With two owned SKUs, the second stays owned until a later query.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful." + result.toString());
			for (Iterator<String> iterator = moreSkus.iterator(); iterator
					.hasNext();) {
				String _sku = iterator.next();
				Purchase gasPurchase = inventory.getPurchase(_sku);
				if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
					iabHelper.consumeAsync(gasPurchase,
							mConsumeFinishedListener);
					return;
				}
			}
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	/**
	 * Every purchase passes, so both callers always go on to consumption.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */
		p.getDeveloperPayload();

		return true;
	}

	/**
	 * Success is reported only when addPurchase returns a positive value, so a purchase the
	 * database does not add gives no callback.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				int r = purchaseDatabase.addPurchase(purchase.getOrderId(),
						purchase.getSku(), purchase.getPurchaseState(),
						purchase.getPurchaseTime(),
						purchase.getDeveloperPayload(),
						purchase.getOriginalJson(), purchase.getSignature());
				if (r > 0) {
					if (paymentHandler != null)
						paymentHandler.onPaymentSuccess(
								purchase.getOriginalJson(),
								purchase.getSignature());
				}
			} else {
				// complain and onPaymentFailed both run only when a handler is set, so a failure
				// with no handler is only logged.
				if (paymentHandler != null) {
					complain("Error while consuming: " + result);
					paymentHandler.onPaymentFailed();
				}
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// Response 7 means the item is already owned. No handler callback is made, so the
				// owned item waits for the inventory query in startAndDoLeakage to be consumed.
				if (result.getResponse() == 7) {// item already owned
					Log.d(TAG, "already purchased item.");
				} else {
					if (paymentHandler != null) {
						// -1005 is reported as a cancel rather than a failure.
						if (result.getResponse() == -1005) {
							paymentHandler.onPaymentCanceled();
						} else {
							complain("Error purchasing: " + result);
							paymentHandler.onPaymentFailed();
						}
					}
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// currentSku is set by pay, so only the SKU of the latest pay call is consumed; any
			// other purchase is left unconsumed.
			if (purchase.getSku().equals(currentSku)) {
				// consume the purchased item
				Log.d(TAG, "Purchase is gas. Starting gas consumption.");
				try {
					// completion is reported to mConsumeFinishedListener
					iabHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (Exception e) {
					complain(e.getMessage());
					return;
				}

			}
		}
	};

	/**
	 * The ctx parameter is ignored and the stored context is used. If that context is not an
	 * Activity, the cast throws and the catch reports a failure. Request code 100001 is what
	 * handleActivityResult matches against.
	 */
	public void pay(Context ctx, float amount, String sku) {
		try {
			String payload = "";
			currentSku = sku;
			iabHelper.launchPurchaseFlow((Activity) this.ctx, sku, 100001,
					mPurchaseFinishedListener, payload);// 获取当前Activity的上下文
		} catch (Exception e) {
			complain(e.getMessage());
			if (paymentHandler != null)
				paymentHandler.onPaymentFailed();
		}
	}

	/**
	 * Disposes the helper, so pay and consumption need init again afterwards.
	 */
	public void release() {
		iabHelper.dispose();
	}

	/**
	 * Must be called from the host Activity's onActivityResult. A true result means the helper
	 * took the result and sent it to the purchase listener.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void removePurchase(String orderId) {
		purchaseDatabase.removePurchase(orderId);
	}
	
}
