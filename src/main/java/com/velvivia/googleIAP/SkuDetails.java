/*
 * Parses one entry of the store's details list; missing keys become empty strings, so only text
 * that isn't a JSON object throws, and that fails the whole inventory query.
 */
package com.velvivia.googleIAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them, in JSON.
 */
public class SkuDetails {

	private final String mSku;
	private final String mTitle;
	private final String mDescription;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		// The price stays the store's text, for example 0.99, not a number.
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
