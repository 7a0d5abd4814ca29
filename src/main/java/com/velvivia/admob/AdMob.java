/*
 * Wraps a single interstitial ad and reports its events to native code. initAdMob creates the ad
 * with the shared AMKey unit id and a listener that tells the native side when an ad has loaded
 * and when it is closed. requestAd starts a load, or repeats the loaded notice if an ad is already
 * waiting. showAd displays a loaded ad. All three post their work to the UI thread of the Activity
 * from Interface.getContext(), so runnables run in call order, and requestAd and showAd do nothing
 * until initAdMob's runnable has set the field.
 */
package com.velvivia.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;

public class AdMob {

	private InterstitialAd interstitial = null;
	
	/**
	 * Set just before an ad is shown. Interface.onResumeExtra reads and clears it, so the resume
	 * that follows the ad skips the store refresh.
	 */
	public static boolean stopRestoreAsyncInProgress = false;
	
	public void initAdMob() {
		
    	((Activity) Interface.getContext()).runOnUiThread(new Runnable() {      
        	public void run() {
           		Activity activity = (Activity)Interface.getContext();
                 
        		interstitial = new InterstitialAd(activity);
        		if (interstitial != null) {
        			interstitial.setAdUnitId(InterfaceShared.AMKey);
        			interstitial.setAdListener(new AdListener() {
        				@Override
       					public void onAdLoaded() {
        					VelviviaLib.AdMobNotifyAdLoaded();
        				}
     					@Override
     					public void onAdFailedToLoad(int errorCode) {
        					// Code to be executed when an ad request fails.
       				}
        				@Override
        				public void onAdOpened() {
        					// Code to be executed when the ad is displayed.
        				}
        				@Override
        				public void onAdLeftApplication() {
        					// Code to be executed when the user has left the app.
       				}
        			    @Override
        			    public void onAdClosed() {
        					VelviviaLib.AdMobNotifyAdFinished();					
        			    }
					});
        		}
        	}
    	});        		
	}
	
	public void requestAd() {
		 ((Activity) Interface.getContext()).runOnUiThread(new Runnable() {      
	        	public void run() {
	        		if (interstitial != null) {
	        			// Loading again over a ready ad is avoided; instead the native side gets
	        			// the same loaded signal that onAdLoaded would send, so either path ends
	        			// in one AdMobNotifyAdLoaded.
	        			if (!interstitial.isLoaded()) {
	            			AdRequest adRequest = new AdRequest.Builder().build();
	            			interstitial.loadAd(adRequest);	            			
	        			} else {
		        			VelviviaLib.AdMobNotifyAdLoaded();						        				
	        			}
	           		}
	        	}
	    	});        		   
	}

	public void showAd() {       
		((Activity) Interface.getContext()).runOnUiThread(new Runnable() {      
           	public void run() {
        		if (interstitial != null && interstitial.isLoaded()) {
            		// Set before show() so the flag is already true when the activity pauses and
            		// resumes around the full-screen ad.
            		stopRestoreAsyncInProgress = true;
        			interstitial.show();	            		        				
           		}
        	}
    	});        	
	}
}
