/*
 * Runs the whole activity under Robolectric and checks the engine calls that the shadow library
 * records. It covers start-up, pause and resume, ads, the friends picker, teardown and the backup
 * agent's settings. Each test starts after GameTest has waited out the first store refresh, and
 * clears the recorded calls before the step it checks.
 */
package com.velvivia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupHelper;
import android.content.Intent;
import android.view.View;

import com.velvivia.admob.AdMob;
import com.velvivia.backupAgent.TheBackupAgent;
import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.facebook.PickFriendsActivity;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.jetcarstunts2.R;
import com.velvivia.util.Util;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class GameActivityTest extends GameTest {

	@Test
	public void startSetsUpTheGameAndTheStore() {
		// Set-up reports the store first; then the first resume wakes the engine and runs a store
		// refresh that ends in VerifyCompleted.
		assertEquals(Arrays.asList("initStore(true)", "ResetFrameDelay()", "OnWakeUp()", "ResetIAPMessages()",
				"VerifyCompleted()"), calls());
		assertEquals(Util.mySurface, shadowOf(activity).getContentView());
		// A width above 0 shows the display was read, and the game's scale starts equal to the
		// screen size.
		assertTrue(Util.mWidth > 0 && Util.mWidth == Util.mWidthScale && Util.mHeight == Util.mHeightScale);
		assertTrue(GoogleIAP.storeActive);
		// The listener is called directly, to check that the angle reaches the engine unchanged.
		Util.orientationListener.onOrientationChanged(90);
		assertTrue(calls().contains("SetDeviceRotation(90)"));
	}

	@Test
	public void pauseHidesTheSurfaceAndResumeRefreshesTheStore() throws Exception {
		ShadowVelviviaLib.clear();
		game.pause();
		// Pausing without a purchase screen open hides the surface.
		assertEquals(Arrays.asList("OnPutToSleep()"), calls());
		assertEquals(View.GONE, Util.mySurface.getVisibility());
		game.resume();
		// The refresh answers from a worker thread, so the test waits for its last call instead of
		// checking at once.
		awaitCall("VerifyCompleted");
		assertEquals(Arrays.asList("OnPutToSleep()", "ResetFrameDelay()", "OnWakeUp()", "ResetIAPMessages()",
				"VerifyCompleted()"), calls());
		assertEquals(View.VISIBLE, Util.mySurface.getVisibility());
	}

	@Test
	public void adsLoadShowAndSkipTheStoreRefresh() throws Exception {
		AdMob adMob = new AdMob();
		adMob.showAd();
		adMob.initAdMob();
		adMob.showAd();
		adMob.requestAd();
		adMob.requestAd();
		adMob.showAd();
		// Only the calls after the five start-up calls are checked: of three showAd and two
		// requestAd calls, the engine hears two loads and one finished ad.
		assertEquals(Arrays.asList("AdMobNotifyAdLoaded()", "AdMobNotifyAdLoaded()", "AdMobNotifyAdFinished()"),
				calls().subList(5, calls().size()));
		ShadowVelviviaLib.clear();
		game.pause().resume();
		runFor(100);
		// After the ad, the next resume is expected to skip the store refresh (no
		// ResetIAPMessages) and to clear AdMob's flag.
		assertFalse(calls().contains("ResetIAPMessages()"));
		assertFalse(AdMob.stopRestoreAsyncInProgress);
	}

	@Test
	public void friendsPickerHandsThePickedFriendsToTheEngine() throws Exception {
		Facebook.pickFriends();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PickFriendsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(InterfaceShared.PICK_FRIENDS_ACTIVITY, started.requestCode);
		// Starts the picker itself from the intent that pickFriends built.
		Robolectric.buildActivity(PickFriendsActivity.class, started.intent).setup();
		ShadowVelviviaLib.clear();
		game.pause();
		// The result carries one friend as an extra, id 1001 named Ann, so the engine hears a list
		// of size 1 before it wakes.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("1001", "Ann"));
		game.resume();
		runFor(100);
		// OnWakeUp comes last because Facebook's flag makes this resume skip the store refresh.
		assertEquals(Arrays.asList("OnPutToSleep()", "fbStartFriendsList(1)", "fbSetFriendsList(1001, Ann)",
				"fbEndFriendsList()", "ResetFrameDelay()", "OnWakeUp()"), calls());
		assertEquals(R.id.friend_picker_fragment, InterfaceShared.get_Rfriend_picker_fragment());
		assertEquals("layout", activity.getResources().getResourceTypeName(InterfaceShared.getRpick_friends_activity()));
	}

	@Test
	public void destroyDisposesTheBillingHelper() throws Exception {
		// Destroying the activity must null the helper, and a new activity must set the store up
		// again and finish its first refresh.
		game.pause().stop().destroy();
		assertNull(GoogleIAP.mHelper);
		ShadowVelviviaLib.clear();
		game = Robolectric.buildActivity(GameActivity.class).setup();
		awaitCall("VerifyCompleted");
	}

	@Test
	public void backupAgentBacksUpThePreferencesAndFiles() {
		assertEquals(TheBackupAgent.class.getName(), activity.getApplicationInfo().backupAgentName);
		TheBackupAgent agent = Robolectric.setupBackupAgent(TheBackupAgent.class);
		// The helper map and the lists inside it are read by reflection.
		Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
		// Ten numbered preference groups plus "any" go under SaveData, and two files go under
		// SaveFileData.
		assertArrayEquals(new String[] { "TAS_0", "TAS_1", "TAS_2", "TAS_3", "TAS_4", "TAS_5", "TAS_6", "TAS_7",
				"TAS_8", "TAS_9", "any" }, ReflectionHelpers.getField(helpers.get("SaveData"), "mPrefGroups"));
		assertArrayEquals(new String[] { "statHeader", "statsFile" },
				ReflectionHelpers.getField(helpers.get("SaveFileData"), "mFiles"));
	}
}
