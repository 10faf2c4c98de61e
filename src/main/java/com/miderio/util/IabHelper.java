/*
 * startSetup must run first: it binds the billing service and keeps the binder in service only
 * after isBillingSupported answers OK. Every billing operation goes through checkSetupDone, which
 * throws while service is null. queryInventoryAsync and consumeAsync copy the binder into a final
 * local, make the blocking call on a new thread, and post the result through the main-looper
 * handler. launchPurchaseFlow stores a request code and a listener, which handleActivityResult
 * later matches and clears, so one purchase is pending at a time. dispose unbinds and clears the
 * shared fields.
 */
package com.miderio.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives Google Play's in-app billing service (API version 3): binds it, lists the owned
 * purchases, starts the purchase screen and reads its result, and consumes purchases. Listing and
 * consuming run on a thread of their own; every listener is called on the UI thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	/**
	 * Every service call passes version 3, and setup fails unless the service supports it for
	 * in-app items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are this helper's own, for failures the service does not report itself: a
	 * thrown call, an unreadable reply, an intent that could not be sent, a cancel, or an unknown
	 * result code.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Bundle and intent keys under which the billing service puts its replies.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context context;
	/** The app's public key; the purchase data and signature go to the game's server as they are. */
	private final String signatureBase64;
	/**
	 * The worker threads post their results through this main-looper handler.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	/**
	 * Set only when bindService succeeded, so dispose unbinds only a connection that was actually
	 * bound.
	 */
	private ServiceConnection connection;
	/**
	 * Null until setup confirms billing support, and null again after a disconnection or dispose.
	 */
	private IInAppBillingService service;
	/**
	 * Together with purchaseListener, this describes the pending purchase: handleActivityResult
	 * accepts a result only with this request code and only while the listener is non-null. A
	 * second launchPurchaseFlow before the result arrives replaces both fields.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context makes bindService and unbindService use the same context
		// whatever activity built the helper.
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	void logDebug(String msg) {
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Binding is asynchronous. On success the listener is called later from onServiceConnected;
	 * only when the bind fails is it called before startSetup returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnection, operations throw in checkSetupDone, but the connection
				// stays in its field so dispose can still unbind it.
				service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable so that a null binder from asInterface ends as "not
				// supported" rather than a NullPointerException.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (bound != null) {
						response = bound.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (Exception e) {
					// Any exception, not only RemoteException, maps to IABHELPER_REMOTE_EXCEPTION.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response == BILLING_RESPONSE_RESULT_OK) {
					// service is assigned only after the support check passes, so a failed setup
					// leaves every operation throwing.
					service = bound;
					listener.onIabSetupFinished(new IabResult(response, "Setup successful."));
				} else {
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
				}
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The Play Store package is named because Android 5 and later refuse to bind a service
		// through an implicit intent.
		intent.setPackage("com.android.vending");
		// bindService returns false when nothing can be bound. The connection is then not kept,
		// and the listener hears of the failure at once.
		if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			connection = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Throws IllegalStateException to the caller directly, not through a listener. The async
	 * methods copy the returned binder, so a later dispose cannot null it under a running worker.
	 */
	private IInAppBillingService checkSetupDone(String operation) {
		if (service == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
		return service;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final IInAppBillingService svc = checkSetupDone("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// A null continuation token requests the list from its start.
					Bundle owned = svc.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt(RESPONSE_CODE);
					// On a non-OK response the inventory stays empty but is still delivered, with
					// that response in the result.
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
						// Index i of the data list pairs with index i of the signature list. A
						// missing list or malformed JSON throws and turns the whole refresh into
						// IABHELPER_BAD_RESPONSE; purchases added before the throw are still
						// delivered.
						for (int i = 0; i < data.size(); i++) {
							inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						}
					}
					result = new IabResult(response, "Inventory refresh.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				// Copied into a final local so the posted runnable can capture it.
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService svc = checkSetupDone("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The purchase token read from the JSON names what to consume. The service's
					// int reply becomes the result as it is, and 0 means consumed.
					int response = svc.consumePurchase(API_VERSION, context.getPackageName(), purchase.mToken);
					result = new IabResult(response, "Consuming sku " + purchase.getSku() + ".");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * Opens the purchase screen for the SKU; its result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		// Unlike the async operations, getBuyIntent runs on the caller's thread, and every failure
		// reaches the listener before this method returns.
		IInAppBillingService svc = checkSetupDone("launchPurchaseFlow");
		try {
			Bundle buy = svc.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = buy.getInt(RESPONSE_CODE);
			// A refusal ends here without storing the listener, so no activity result is awaited.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
			// Stored before the screen starts, because handleActivityResult matches on them; the
			// activity's onActivityResult has to pass the result there.
			this.requestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// With the listener cleared, a late result for this request code is ignored.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
		}
	}

	/**
	 * @return whether the result was the purchase screen's, which the purchase listener is told.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one that arrives with no purchase pending, is
		// left to the caller, which gets false.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so the result is handled once and a new purchase
		// started from inside the listener keeps its own listener.
		purchaseListener = null;
		// A missing RESPONSE_CODE extra counts as OK. A null intent counts as a bad response,
		// which matters only when resultCode is RESULT_OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Cancel is checked first, then any other non-OK result code, then the service's own code.
		// For example, RESULT_OK with RESPONSE_CODE 6 reaches the third branch and reports 6 as
		// "Problem purchasing item."
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			try {
				// Malformed purchase JSON throws JSONException here, which becomes
				// IABHELPER_BAD_RESPONSE with no purchase.
				Purchase purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * connection is nulled after unbinding, so a second call does not unbind again. Afterwards
	 * every operation throws until startSetup succeeds again.
	 */
	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}
}
