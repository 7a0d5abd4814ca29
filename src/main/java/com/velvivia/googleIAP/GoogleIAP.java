package com.velvivia.googleIAP;

import android.app.Activity;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.messageHandler.MessageHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * In-app billing for the engine: the activity sets it up, and the engine calls restorePurchases,
 * consumePurchases and purchaseItem from its own thread. Interface reads and clears the flags.
 */
public class GoogleIAP {

	public static IabHelper mHelper = null;

	/**
	 * True once the store says it supports in-app billing. Only then does a resume refresh the store.
	 */
	public static boolean storeActive = false;
	/**
	 * Set by restorePurchases, so the next inventory result also reports each owned purchase.
	 */
	public static boolean doCompleteRestore = false;
	/**
	 * Set while a store refresh runs; Interface.onQueryInventoryFinished clears it.
	 */
	public static boolean inventoryAsyncInProgress = false;
	public static boolean stopViewFromDisappearingOnPurchase = false;
	public static boolean stopRestoreAsyncInProgress = false;

	/**
	 * The purchase screen's request code, apart from InterfaceShared's.
	 */
	private static final int RC_PURCHASE = 10001;

	public static void initialise(Activity activity) {
		mHelper = new IabHelper(activity, Interface.base64EncodedPublicKey);
		storeActive = mHelper.startSetup().isSuccess();
		VelviviaLib.initStore(storeActive);
	}

	/**
	 * The store refresh (message 259): the details and owned purchases of Interface.moreSkus.
	 */
	public static void queryInventory() {
		if (inventoryAsyncInProgress) {
			return;
		}
		inventoryAsyncInProgress = true;
		mHelper.queryInventoryAsync(true, Interface.moreSkus, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Interface.onQueryInventoryFinished(result, inventory);
				doCompleteRestore = false;
			}
		});
	}

	public static void restorePurchases() {
		doCompleteRestore = true;
		MessageHandler.ApiHandler.sendEmptyMessage(259);
	}

	public static void consumePurchases() {
		mHelper.queryInventoryAsync(false, Interface.moreSkus, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// A failed query has no inventory, and consumes nothing.
				if (result.isSuccess()) {
					Interface.onQueryInventoryConsume(result, inventory);
				}
			}
		});
	}

	/**
	 * Starts the store's purchase screen for one SKU. Its result comes back through the activity's
	 * onActivityResult, and the engine hears purchaseSuccess or purchaseFail.
	 */
	public static void purchaseItem(final String sku) {
		final Activity activity = (Activity) Interface.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The purchase screen pauses the game: its surface stays, and the resume after it
				// does not refresh the store.
				stopViewFromDisappearingOnPurchase = true;
				stopRestoreAsyncInProgress = true;
				mHelper.launchPurchaseFlow(activity, sku, RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (!result.isSuccess()) {
							VelviviaLib.purchaseFail(sku, result.getResponse());
						} else if (!verifyDeveloperPayload(purchase)) {
							VelviviaLib.purchaseFail(sku, -2000);
						} else {
							try {
								VelviviaLib.purchaseSuccess(sku, purchase.getOriginalJson(), URLEncoder.encode(purchase.getSignature(), "UTF-8"), 0);	// not pending
							} catch (UnsupportedEncodingException e) {
								VelviviaLib.purchaseFail(sku, -2000);
							}
						}
					}
				}, sku);
			}
		});
	}

	/**
	 * The payload sent with a purchase is its SKU, so a restore can make it again.
	 */
	public static boolean verifyDeveloperPayload(Purchase purchase) {
		return purchase.getSku().equals(purchase.getDeveloperPayload());
	}
}
