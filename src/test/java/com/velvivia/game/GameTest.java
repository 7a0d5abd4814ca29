package com.velvivia.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;
import com.velvivia.admob.AdMob;
import com.velvivia.cLib.ShadowVelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.keyboard.Keyboard;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the game's activity as Android does and waits for the store refresh of its first resume.
 * Static state lives on between tests, so the flags the game keeps are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

	protected ActivityController<GameActivity> game;
	protected GameActivity activity;

	@Before
	public void startGame() throws Exception {
		// Frames come as the clock moves; otherwise each vsync starts the next at once.
		ShadowChoreographer.setPaused(true);
		ShadowVelviviaLib.clear();
		InAppBillingService.clear();
		Interface.moreSkus.clear();
		GoogleIAP.doCompleteRestore = GoogleIAP.inventoryAsyncInProgress = false;
		GoogleIAP.stopViewFromDisappearingOnPurchase = GoogleIAP.stopRestoreAsyncInProgress = false;
		Facebook.stopRestoreAsyncInProgress = AdMob.stopRestoreAsyncInProgress = false;
		Keyboard.restorePopup = false;
		game = Robolectric.buildActivity(GameActivity.class).setup();
		activity = game.get();
		awaitCall("VerifyCompleted");
	}

	@After
	public void closeGame() {
		game.pause().stop().destroy();
	}

	protected static List<String> calls() {
		return ShadowVelviviaLib.calls();
	}

	/**
	 * Runs the main looper in real time, as Android does, so that results from other threads arrive.
	 */
	protected static void runFor(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/**
	 * Touches the screen at x, y: the window that holds the view gets the touch in its own
	 * coordinates, as Android delivers it.
	 */
	protected static void touch(View view, int x, int y) {
		View window = view.getRootView();
		int[] at = new int[2];
		window.getLocationOnScreen(at);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		down.offsetLocation(-at[0], -at[1]);
		window.dispatchTouchEvent(down);
	}

	/**
	 * Runs the main looper until the engine has heard a call that starts with the given text, for 40
	 * seconds at most: Server's watchdog fires after 30.
	 */
	protected static String awaitCall(String start) throws InterruptedException {
		for (int i = 0; i < 4000; ++i) {
			for (String call : calls()) {
				if (call.startsWith(start)) {
					return call;
				}
			}
			runFor(10);
		}
		fail("the engine never heard " + start + ", only " + calls());
		return null;
	}
}
