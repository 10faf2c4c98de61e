/*
 * The JSON constructor reads each field with opt calls, so a missing key gives an empty string or
 * zero instead of an error; only JSON that does not parse throws. The no-argument constructor and
 * package-private fields let other code in this package fill a purchase directly.
 */
package com.miderio.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON, the signature of that JSON, and the fields read
 * from it.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	int mPurchaseState;
	long mPurchaseTime;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;
	/**
	 * Counts reports to the game's server and is left at 0 by the JSON constructor.
	 * PurchaseDatabaseTest shows a stored purchase is dropped once this count passes 10.
	 */
	int callServerCount;

	Purchase() {
	}

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Kept exactly as received, since the signature is over this exact string.
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public int getCallServerCount() {
		return callServerCount;
	}
}
