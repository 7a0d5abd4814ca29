/*
 * Parses a purchase's JSON once and keeps the fields the billing code reads, together with the
 * exact JSON and signature the store gave. Missing keys become empty strings or 0, so only text
 * that isn't a JSON object throws.
 */
package com.velvivia.googleIAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store signed it: its JSON data and the signature of that data.
 */
public class Purchase {

	private final String mSku;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Kept exactly as received, because the signature covers this text and not a re-encoding
		// of it.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
