/*
 * Stand-in for Android starting the game: under Robolectric, it launches the game's activity as
 * Android does, with one product in the store stand-in, runs it for a second, pauses and resumes it,
 * runs it again and closes it. ShadowVelviviaLib prints each call the engine hears.
 * Run: mvn -B test -Dtest=RunGame
 */
package com.velvivia.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RunGame {

	@Test
	public void run() throws Exception {
		// Frames come as the clock moves, as on a device; otherwise each vsync starts the next at once.
		ShadowChoreographer.setPaused(true);
		InAppBillingService.addProduct("coins_100", "100 coins", "A bag of coins", "0.99");
		Interface.addSkuToList("coins_100");
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		runFor(1000);
		game.pause().resume();
		runFor(1000);
		game.pause().stop().destroy();
	}

	/**
	 * Runs the main looper in real time, as Android does, so that results from other threads arrive.
	 */
	private static void runFor(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
