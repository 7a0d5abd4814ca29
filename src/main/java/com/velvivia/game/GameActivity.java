/*
 * Starts the game's parts when Android creates the activity, then hands every lifecycle step and
 * activity result to one Interface object. onCreate sets up the shared context, then the
 * Interface, then the surface that Util builds, then the store.
 */
package com.velvivia.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvivia.googleIAP.GoogleIAP;
import com.velvivia.util.Util;

/**
 * The game's activity: it makes the game's classes and forwards its lifecycle to them.
 */
public class GameActivity extends Activity {

	/**
	 * Created in onCreate, and every later lifecycle call uses it, so it exists before onStart
	 * runs.
	 */
	private Interface gameInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InterfaceShared.initialise(this);
		gameInterface = new Interface();
		gameInterface.initialiseActivity(savedInstanceState);
		Util.initialise(this);
		// Util.initialise builds mySurface, so that call has to come before the surface becomes
		// the content view.
		setContentView(Util.mySurface);
		GoogleIAP.initialise(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		gameInterface.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameInterface.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameInterface.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		gameInterface.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		gameInterface.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		gameInterface.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both of Interface's handlers, whatever its request code, whether it
		// comes from the friends picker or the purchase screen.
		gameInterface.onActivityResult(requestCode, resultCode, data, 0);
		gameInterface.onActivityResultExtra(requestCode, resultCode, data);
	}
}
