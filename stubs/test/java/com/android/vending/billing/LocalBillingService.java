/*
 * Stand-in for Google Play's billing service (not rebuilt here): an in-process service that
 * Robolectric binds for the billing intent. It answers unpaid: the purchase screen it hands out
 * comes back RESULT_CANCELED. Only a test's own call makes the next purchase paid (payNext) or
 * gives an owned, unconsumed purchase (own). Purchases are signed with a key made for the run.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class LocalBillingService extends IInAppBillingService.Stub {
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private final KeyPair key;
	private int orders = 0;
	private boolean payNext = false;
	private Intent screen;

	private LocalBillingService() throws GeneralSecurityException {
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/** Makes a new service the one that binding the billing intent connects to. */
	public static LocalBillingService install() throws GeneralSecurityException {
		LocalBillingService service = new LocalBillingService();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "LocalBillingService"), service);
		return service;
	}

	/** The next purchase screen comes back paid. */
	public synchronized void payNext() {
		payNext = true;
	}

	/** The user owns an unconsumed purchase of the SKU. */
	public synchronized void own(String sku) throws JSONException {
		owned.put(sku, purchase(sku, ""));
	}

	public synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	private JSONObject purchase(String sku, String payload) throws JSONException {
		return new JSONObject().put("orderId", "GPA.local-" + ++orders)
				.put("packageName", RuntimeEnvironment.getApplication().getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", UUID.randomUUID().toString());
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only in-app items at API version 3 or later report supported (0); any other type,
		// including subscriptions ("subs"), gets 3 here, unlike Google Play, which also supports
		// subscriptions.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		if (owned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", 7);
			return result;
		}
		screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", developerPayload);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// The type, package name and continuation token are ignored: every owned item comes back
		// in a single page with no continuation token. Google Play, by contrast, filters by type
		// and pages long lists.
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			skus.add(purchase.getKey());
			data.add(purchase.getValue().toString());
			signatures.add(sign(purchase.getValue().toString()));
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
			if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The purchase screen the activity opened last comes back to it: paid after payNext, else canceled. */
	public void answerPurchaseScreen(Activity activity) throws JSONException {
		Intent result = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		synchronized (this) {
			if (payNext) {
				payNext = false;
				JSONObject purchase = purchase(screen.getStringExtra("sku"), screen.getStringExtra("payload"));
				owned.put(screen.getStringExtra("sku"), purchase);
				result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
						.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
				resultCode = Activity.RESULT_OK;
			} else {
				result.putExtra("RESPONSE_CODE", 1);
			}
		}
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, result);
	}
}
