/*
 * GoogleIAP builds the helper with the app's public key, and startSetup creates the service that
 * every later call uses, so startSetup must run first. An inventory query reads the owned
 * purchases, keeps those whose signatures verify, and optionally adds product details; it then
 * posts one result to the main thread. A purchase keeps its request code and listener until
 * handleActivityResult takes them back. handleActivityResult reports the outcome once and then
 * forgets the listener.
 */
package com.velvivia.googleIAP;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3 of its API) for the app: set-up, inventory
 * queries, the purchase screen and consumption. Queries and consumption run on their own thread and
 * report on the UI thread.
 */
public class IabHelper {

	/**
	 * Runs on the main thread through mHandler, and gets a null inventory unless the result
	 * succeeded.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * Called at once from launchPurchaseFlow when the store refuses the buy intent, with a null
	 * purchase. Otherwise it is called once from handleActivityResult.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Gets the purchases it was given and one result for each, in the same order, on the main
	 * thread.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	// The store's response codes, then the helper's own, which are negative.
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Used when the store's JSON cannot be parsed, or when a paid purchase screen returns no data
	 * or no signature.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Used when the screen ended neither OK nor cancelled while the store's own response code
	 * still said OK.
	 */
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * The key under which the store puts its response code, in both bundles and intents.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * The application context, used here only for the package name that each service call sends.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Carries listener calls from the worker threads back to the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService mService;
	/**
	 * Set by launchPurchaseFlow; handleActivityResult accepts only a result with this request
	 * code.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Connects to the store and asks whether it supports in-app billing.
	 */
	public IabResult startSetup() {
		// The service is created and queried on the caller's thread, so set-up returns its answer
		// at once.
		mService = new InAppBillingService();
		return new IabResult(mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP));
	}

	/**
	 * After dispose, a late purchase-screen result is not handled, because handleActivityResult
	 * finds no listener.
	 */
	public void dispose() {
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Owned purchases, and with querySkuDetails the details of the given SKUs. The inventory is null
	 * when the query fails.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Each query starts its own thread, so two queries can overlap; GoogleIAP.queryInventory
		// guards its store refresh with a flag.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// Details are asked for only when the owned purchases came back OK, and an
					// error code from either step becomes the result.
					response = queryPurchases(inventory);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, moreSkus);
					}
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws JSONException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		// An error code from the store is returned unchanged, leaving the inventory empty.
		int response = owned.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are read by the same index, so the i-th signature belongs to the i-th
		// purchase data.
		for (int i = 0; i < dataList.size(); ++i) {
			// Parsing comes before the signature check, so unparsable data throws even when its
			// signature would fail.
			Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
			// A purchase whose signature does not verify is kept out of the inventory.
			if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
				// Keyed by SKU, so a later owned purchase of the same SKU replaces an earlier one.
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> moreSkus) throws JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Only the SKUs the store returned get details, so a SKU the store doesn't know is simply
		// missing from the inventory.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails skuDetails = new SkuDetails(json);
			inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts the store's purchase screen for result; handleActivityResult takes that result.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// extraData becomes the purchase's developer payload; GoogleIAP passes the SKU here and
		// checks it when the purchase comes back.
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		// If the store refuses, the listener hears it right away on this thread; no screen opens
		// and no listener is kept.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
	}

	/**
	 * Returns false for a result that is not the purchase screen's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request, or a second result for the same request, is left for other
		// handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each purchase screen reports only once.
		mPurchaseListener = null;

		// A missing intent or missing response code counts as OK at this point; the result code
		// and the later checks decide the outcome.
		int response = (data != null) ? data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) : BILLING_RESPONSE_RESULT_OK;
		String purchaseData = (data != null) ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
		String signature = (data != null) ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
		Purchase purchase = null;
		IabResult result;
		// The checks run in this order: cancel, then a bad result or response, then missing data,
		// then the signature, then parsing. For example, RESULT_CANCELED with no data gives -1005,
		// and RESULT_OK with data whose signature fails gives -1003.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED);
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A store error code is passed on as it is; -1006 is used only when the store itself
			// said OK.
			result = new IabResult((response != BILLING_RESPONSE_RESULT_OK) ? response : IABHELPER_UNKNOWN_PURCHASE_RESPONSE);
		} else if (purchaseData == null || signature == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE);
		} else if (!verifyPurchase(purchaseData, signature)) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED);
		} else {
			try {
				purchase = new Purchase(purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK);
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchases one after another by token on a new thread; with a null listener,
	 * nothing is reported.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					results.add(new IabResult(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken())));
				}
				if (listener != null) {
					mHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeMultiFinished(purchases, results);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * The store signs a purchase's JSON with SHA1withRSA. A key or signature that cannot be read
	 * verifies nothing.
	 */
	boolean verifyPurchase(String signedData, String signature) {
		// The public key is decoded and rebuilt on every call.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// Only the exact JSON string the store signed will verify, since its UTF-8 bytes are
			// checked as they are.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
