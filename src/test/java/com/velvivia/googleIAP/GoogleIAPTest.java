/*
 * Checks the billing path from end to end. Each test fills InAppBillingService with products and
 * purchases, then either pauses and resumes the activity or calls GoogleIAP directly, and reads
 * the engine calls. The store answers queries from a worker thread, so each test waits for a named
 * call.
 */
package com.velvivia.googleIAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.game.GameTest;
import com.velvivia.game.Interface;
import com.velvivia.util.Util;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class GoogleIAPTest extends GameTest {

	/**
	 * A gems purchase whose payload equals its SKU, so verifyDeveloperPayload accepts it; the
	 * signature used with it here fails verifyPurchase, as the -1003 below shows.
	 */
	private static final String GEMS_PURCHASE = "{\"productId\":\"gems\",\"purchaseState\":0,"
			+ "\"developerPayload\":\"gems\",\"purchaseToken\":\"t1\"}";

	/**
	 * A pause and resume starts the refresh, and waiting for the last expected call lets the
	 * worker thread finish.
	 */
	private void refreshStore(String lastCall) throws Exception {
		ShadowVelviviaLib.clear();
		game.pause().resume();
		awaitCall(lastCall);
	}

	@Test
	public void addSkuToListKeepsOneOfEach() {
		Interface.addSkuToList("coins");
		Interface.addSkuToList("gems");
		// The second coins is dropped, and the order stays as first added.
		Interface.addSkuToList("coins");
		assertEquals(Arrays.asList("coins", "gems"), Interface.moreSkus);
	}

	@Test
	public void storeRefreshPopulatesTheProductsTheStoreHas() throws Exception {
		InAppBillingService.addProduct("coins", "Coins", "A bag of coins", "0.99");
		Interface.addSkuToList("coins");
		// The store has no product called unknown, so only coins reaches populateStore.
		Interface.addSkuToList("unknown");
		refreshStore("VerifyCompleted");
		assertEquals(Arrays.asList("OnPutToSleep()", "ResetFrameDelay()", "OnWakeUp()", "ResetIAPMessages()",
				"populateStore(coins, Coins, A bag of coins, 0.99)", "VerifyCompleted()"), calls());
		assertFalse(GoogleIAP.inventoryAsyncInProgress);
	}

	@Test
	public void restoreRefusesWhatIsNotOwnedOrNotVerified() throws Exception {
		Interface.addSkuToList("coins");
		Interface.addSkuToList("gems");
		// Owned but failing its signature, so the inventory holds no purchases.
		InAppBillingService.addPurchase("t1", GEMS_PURCHASE, "c2lnbmF0dXJl");
		ShadowVelviviaLib.clear();
		GoogleIAP.restorePurchases();
		awaitCall("purchaseFail(gems");
		// With doCompleteRestore set, each SKU in moreSkus is reported; neither one is owned after
		// verification, so both fail with code 0.
		assertEquals(Arrays.asList("VerifyCompleted()", "purchaseFail(coins, 0)", "purchaseFail(gems, 0)"), calls());
		assertFalse(GoogleIAP.doCompleteRestore);
	}

	@Test
	public void consumeLeavesAPurchaseThatDoesNotVerifyOrAFailedQuery() throws Exception {
		Interface.addSkuToList("gems");
		InAppBillingService.addPurchase("t1", GEMS_PURCHASE, "c2lnbmF0dXJl");
		// The unverified purchase is left out of the inventory, so this call has nothing to
		// consume.
		GoogleIAP.consumePurchases();
		runFor(200);
		// An owned entry the store's reply can't parse fails the query, which consumes nothing.
		InAppBillingService.addPurchase("t2", "not json", "c2lnbmF0dXJl");
		GoogleIAP.consumePurchases();
		runFor(200);
		// t1 is expected to still be consumable, which shows that neither query consumed it.
		assertEquals(InAppBillingService.RESULT_OK, new InAppBillingService().consumePurchase(3, "", "t1"));
	}

	@Test
	public void failedInventoryQueryFailsEverySku() throws Exception {
		Interface.addSkuToList("coins");
		Interface.addSkuToList("gems");
		// An owned entry that isn't JSON fails the query with -1002, and every SKU is reported as
		// failed with that code.
		InAppBillingService.addPurchase("t1", "not json", "c2lnbmF0dXJl");
		refreshStore("purchaseFail(gems");
		assertEquals(Arrays.asList("OnPutToSleep()", "ResetFrameDelay()", "OnWakeUp()", "ResetIAPMessages()",
				"purchaseFail(coins, -1002)", "purchaseFail(gems, -1002)"), calls());
		assertFalse(GoogleIAP.inventoryAsyncInProgress);
	}

	@Test
	public void purchaseScreenResultsAreRefusedUnlessPaidAndVerified() throws Exception {
		InAppBillingService.addProduct("gems", "Gems", "A box of gems", "1.99");
		GoogleIAP.purchaseItem("gems");
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("gems", screen.intent.getStringExtra("ITEM_ID"));
		ShadowVelviviaLib.clear();
		game.pause();
		// The purchase flag keeps the surface visible while the screen covers the game.
		assertEquals(View.VISIBLE, Util.mySurface.getVisibility());
		// Cancelling gives -1005 before the resume; that resume skips the store refresh and clears
		// both flags.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		game.resume();
		runFor(100);
		assertEquals(Arrays.asList("OnPutToSleep()", "purchaseFail(gems, -1005)", "ResetFrameDelay()", "OnWakeUp()"),
				calls());
		assertFalse(GoogleIAP.stopViewFromDisappearingOnPurchase || GoogleIAP.stopRestoreAsyncInProgress);

		GoogleIAP.purchaseItem("gems");
		screen = shadowOf(activity).getNextStartedActivityForResult();
		ShadowVelviviaLib.clear();
		// A paid result whose signature fails gives -1003, even though the payload matches.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEMS_PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		assertEquals(Arrays.asList("purchaseFail(gems, -1003)"), calls());
		// With no pause and resume afterwards, the flag that purchaseItem set stays set.
		assertTrue(GoogleIAP.stopRestoreAsyncInProgress);
	}
}
