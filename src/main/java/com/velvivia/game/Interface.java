/*
 * Adds Google Play billing glue to InterfaceShared. It keeps a static, duplicate-free SKU list and
 * turns inventory query results into native store entries, batched consume requests and restore
 * reports. It also ties the billing helper to the activity result and destroy steps. On resume it
 * checks flags set by AdMob, Facebook and GoogleIAP before they cover the app. When any flag is
 * set it skips the refresh; otherwise it sends message 259 to the API handler.
 */
package com.velvivia.game;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.velvivia.admob.AdMob;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.googleIAP.IabResult;
import com.velvivia.googleIAP.Inventory;
import com.velvivia.googleIAP.Purchase;
import com.velvivia.googleIAP.SkuDetails;
import com.velvivia.messageHandler.MessageHandler;
import com.velvivia.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Interface extends InterfaceShared {
       
	public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	
	/*
	We will maintain this listener for the raw items. The important function are:
	
		Base 64 key.
		
		And a list of SKU's.
		
	*/	
	public static ArrayList<String> moreSkus = new ArrayList<String>();
	
	/**
	 * A linear scan keeps the list free of repeats. Adding "a" twice leaves one entry, so every
	 * loop below handles each SKU once.
	 */
	public static void addSkuToList(String skuName) {
		
		for (String aSku:moreSkus) {
			if (aSku.equals(skuName)) {
				return;
			}
		}
		
		moreSkus.add(skuName);
	}

	// Consume (moreSkus)
	public static void onQueryInventoryConsume(IabResult result, Inventory inventory) {
		// Gathers the owned purchase of each listed SKU and sends all of them in one consume call.
		// If none are owned, no call is made.
		List <Purchase> purchases = new ArrayList<Purchase>();   
		
		for (int i = 0; i < moreSkus.size(); ++i) {
			if (inventory.hasPurchase(moreSkus.get(i))) {	
				purchases.add(inventory.getPurchase(moreSkus.get(i)));
			}
        }			
		if (!purchases.isEmpty()) {
			GoogleIAP.mHelper.consumeAsync(	purchases, null);
		}
	}
	
	// OnQueryInventoryFinished (moreSkus)
	public static void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		
		// When inventory is null, every listed SKU is reported as failed with the result's
		// response code.
		if (inventory != null) {
			
			for (int i = 0; i < moreSkus.size(); ++i) {
				
				if (inventory.hasDetails(moreSkus.get(i))) {
					
					SkuDetails details = inventory.getSkuDetails(moreSkus.get(i));
					
					VelviviaLib.populateStore(	moreSkus.get(i),
												details.getTitle(),
												details.getDescription(),
												details.getPrice() );					
				}
				
            }			
			
			VelviviaLib.VerifyCompleted();
			
			// Purchase reporting happens only when a complete restore was requested. A plain query
			// stops after the store entries.
			if (GoogleIAP.doCompleteRestore) {
				
				for (int i = 0; i < moreSkus.size(); ++i) {

					if (inventory.hasPurchase(moreSkus.get(i))) {
					
					Purchase purchaseObj = inventory.getPurchase(moreSkus.get(i));

					// Only states 0 and 2 go on to the payload check. Any other state is reported
					// with the result's response code.
					if ((purchaseObj.getPurchaseState() == 0) || (purchaseObj.getPurchaseState() == 2)) {
						if (GoogleIAP.verifyDeveloperPayload(purchaseObj)) {
							try {
								// A payload mismatch and an encoding failure both end as -2000, so
								// native code sees one code for either.
								VelviviaLib.purchaseSuccess(moreSkus.get(i), purchaseObj.getOriginalJson(), URLEncoder.encode(purchaseObj.getSignature(),"UTF-8"), 0);	// not pending

							} catch (UnsupportedEncodingException e) {
								VelviviaLib.purchaseFail(moreSkus.get(i), -2000);								
							}							
						} else {
							VelviviaLib.purchaseFail(moreSkus.get(i), -2000);
						}

							} else { 
								VelviviaLib.purchaseFail(moreSkus.get(i), result.getResponse());	// Failed Purchase	
							}

						} else {

							// A listed SKU that is not owned is still reported as failed during a
							// restore, so native code gets one answer per SKU.
							VelviviaLib.purchaseFail(moreSkus.get(i), result.getResponse());	// Failed Purchase
						}

				}			
			}
					
		}  
		else {
				for (int i = 0; i < moreSkus.size(); ++i) {

					VelviviaLib.purchaseFail(moreSkus.get(i), result.getResponse());	// Failed Purchase					
				}       				
		}
			    			
		// Cleared on both the null and non-null paths, so another inventory query can be started
		// afterwards.
		GoogleIAP.inventoryAsyncInProgress = false;
	}	

	public static void initialiseExtra(Context context) {	   
	}

	public void onDestroy() {
		
		if (GoogleIAP.mHelper != null) {
			GoogleIAP.mHelper.dispose();
		}
		// With the field null, onActivityResultExtra returns false and onPauseExtra and
		// onResumeExtra work only with the flags.
		GoogleIAP.mHelper = null;
	}	
	
	public static void onPauseExtra() {		
		
		// During a purchase flow the flag keeps the game surface visible across the pause.
		// onResumeExtra then clears it, so the next ordinary pause hides the surface again.
		if (!GoogleIAP.stopViewFromDisappearingOnPurchase) {
			Util.mySurface.setVisibility(View.GONE);
	    }	
	}
	
    public static void onResumeExtra() {
    	
		if (!GoogleIAP.stopViewFromDisappearingOnPurchase) {
			Util.mySurface.setVisibility(View.VISIBLE);
		}
		GoogleIAP.stopViewFromDisappearingOnPurchase = false;
		
		if (GoogleIAP.storeActive) {
			// If any one flag is set, the pause came from an ad, a login or a purchase. All three
			// are cleared together and no refresh is done.
			if (GoogleIAP.stopRestoreAsyncInProgress 
					|| Facebook.stopRestoreAsyncInProgress 
					|| AdMob.stopRestoreAsyncInProgress) {
				
				GoogleIAP.stopRestoreAsyncInProgress = false;	
				Facebook.stopRestoreAsyncInProgress = false;
				AdMob.stopRestoreAsyncInProgress = false;
				
			} else {
				
		        VelviviaLib.ResetIAPMessages();

				// Get Data        
		        Message msg = new Message();
		        // Message 259 is handled by MessageHandler.ApiHandler to fetch the store data
		        // again after ResetIAPMessages.
		        msg.what = 259;
		        MessageHandler.ApiHandler.sendMessage(msg);		        
			}
		}
    }
	
	public boolean onActivityResultExtra(int requestCode, int resultCode, Intent data) {   
		
		// Pass on the activity result to the helper for handling
		if (GoogleIAP.mHelper != null) {
			// Returns whether the helper handled the result. It is false when there is no helper.
			return GoogleIAP.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}	
}
