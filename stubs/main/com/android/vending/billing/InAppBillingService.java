/*
 * Stand-in for Google Play's in-app billing service (the store's side, version 3 of its API), which
 * IabHelper would bind to on a device. It is not the store: it says billing is supported, gives the
 * details only of the products that a test's or a run's own call adds, and owns no purchase unless
 * such a call adds one, so by itself it answers unpaid. Its purchase screen is an Intent whose result
 * the host delivers; it consumes a purchase it holds.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static final Map<String, String> products = new LinkedHashMap<String, String>();
	private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();

	public static synchronized void addProduct(String sku, String title, String description, String price)
			throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("title", title)
				.put("description", description).put("price", price).toString());
	}

	/**
	 * An owned purchase: the JSON data the store signed, its signature, and the token that consumes it.
	 */
	public static synchronized void addPurchase(String purchaseToken, String purchaseData, String signature) {
		purchases.put(purchaseToken, new String[] { purchaseData, signature });
	}

	public static synchronized void clear() {
		products.clear();
		purchases.clear();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (products.containsKey(sku)) {
					details.add(products.get(sku));
				}
			}
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> dataList = new ArrayList<String>();
		ArrayList<String> signatureList = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String[] purchase : purchases.values()) {
				dataList.add(purchase[0]);
				signatureList.add(purchase[1]);
			}
		}
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
		return reply;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putParcelable("BUY_INTENT", new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload));
		return reply;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (InAppBillingService.class) {
			return (purchases.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	}
}
