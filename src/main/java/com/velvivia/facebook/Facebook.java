package com.velvivia.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.InterfaceShared;

/**
 * No Facebook session runs here and nothing logs in, so initialise, onSaveInstanceState, onStart and
 * onStop have no session to serve. The one Facebook screen is PickFriendsActivity.
 */
public class Facebook {

	/**
	 * Set when the friends picker is started. The resume after it skips the store refresh and clears
	 * it.
	 */
	public static boolean stopRestoreAsyncInProgress = false;

	private Intent lastResult = null;

	public void initialise(Bundle bundle, boolean b) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * Called by the engine. The picker's result comes back through InterfaceShared.onActivityResult.
	 */
	public static void pickFriends() {
		final Activity activity = (Activity) InterfaceShared.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				stopRestoreAsyncInProgress = true;
				Intent intent = new Intent(activity, PickFriendsActivity.class);
				PickFriendsActivity.populateParameters(intent, null, true, true);
				activity.startActivityForResult(intent, InterfaceShared.PICK_FRIENDS_ACTIVITY);
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lastResult = data;
	}

	/**
	 * The picked friends are the result's extras, each a friend's id with the name as its value.
	 */
	public void onActivityResultForFriendsPicker() {
		Bundle friends = (lastResult != null) ? lastResult.getExtras() : null;
		VelviviaLib.fbStartFriendsList((friends != null) ? friends.size() : 0);
		if (friends != null) {
			for (String id : friends.keySet()) {
				VelviviaLib.fbSetFriendsList(id, friends.getString(id));
			}
		}
		VelviviaLib.fbEndFriendsList();
	}
}
