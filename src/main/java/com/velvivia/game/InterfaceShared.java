/*
 * Keeps the application Context and spreads activity lifecycle events to Facebook, the native
 * library, vsync, the keyboard popup, the orientation listener and Interface's extra hooks.
 * initialise must run before anything calls getContext, as AdMob does. initialiseActivity must run
 * before onSaveInstanceState, onStart, onStop or onActivityResult, since those all use the
 * facebook field it sets. Pause and resume undo each other: sleep against wake, vsync off against
 * on, popup saved against restored, listener disabled against enabled.
 */
package com.velvivia.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.facebook.Facebook;
import com.velvivia.jetcarstunts2.R;
import com.velvivia.keyboard.Keyboard;
import com.velvivia.server.Server;
import com.velvivia.util.Util;
import com.velvivia.vsync.Vsync;

public class InterfaceShared {

	private static Context mContext;

	private Facebook facebook;
	
	/**
	 * Request codes used to match results coming back in onActivityResult.
	 */
	public final static int PICTURE_GALLERY = 1;
	public final static int PICK_FRIENDS_ACTIVITY = 2;	
		
	public static String AMKey = "YOUR_ADMOB_AD_UNIT_ID";

	public static void initialise(Context context) {		
		// Static, so one Context is shared by every caller. A later call replaces it.
		mContext = context;		
		Server.TaServer_SetUserAgent("JetCarStunts2 Android");
		Interface.initialiseExtra(context);
	}
	
	public static Context getContext() {
		return mContext;
	}
	
	public static int get_Rfriend_picker_fragment() {
		return R.id.friend_picker_fragment;
	}
	
	public static int getRpick_friends_activity() {
		return R.layout.pick_friends_activity;
	}
	
	public void initialiseActivity(Bundle bundle) {
		facebook = new Facebook();
		facebook.initialise(bundle, false);
	}
	
    public void onSaveInstanceState(Bundle outState) {
		facebook.onSaveInstanceState(outState);
    }
	
	public void onStart() {
		facebook.onStart();
	}	
	
	public void onStop() {
		facebook.onStop();
	}
	
	public void onPause() {
        VelviviaLib.OnPutToSleep();		        	
        Vsync.removeVsyncCallback();
        
        // An open popup is destroyed on pause and restorePopup is set, so onResume knows to
        // rebuild it.
        if (Keyboard.popUp != null) {
        	Keyboard.destroyPopUpWindowForPause();
        	Keyboard.restorePopup = true;
        }    
		Interface.onPauseExtra();	
        Util.orientationListener.disable();
	}
	
    public void onResume() {
		// Native frame timing is reset before OnWakeUp, so the first frame after the pause does
		// not count the paused time.
		Util.resumeSoftkeysDelayed();  	    	
    	VelviviaLib.ResetFrameDelay();
        VelviviaLib.OnWakeUp();	        	
        Vsync.setVsyncCallback();
        if (Keyboard.restorePopup) {
        	Keyboard.restorePopUpWindow();
        }    
		Interface.onResumeExtra();
        Util.orientationListener.enable();
    }
	
    public void onActivityResult(int requestCode, int resultCode, Intent data, int reStartCount) {
		// Facebook sees every result first. Only PICK_FRIENDS_ACTIVITY adds the friend picker
		// step.
		facebook.onActivityResult(requestCode, resultCode, data);	// -- Facebook --	
    	
        switch(requestCode) {
        case PICK_FRIENDS_ACTIVITY:
    		facebook.onActivityResultForFriendsPicker();			// -- Facebook --
            break;       	
                    
			default:
            break;
		}	
    }
}
