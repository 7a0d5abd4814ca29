/*
 * Stand-in for Google's mobile ads (com.google.android.gms.ads), which no registry here serves: the
 * listener, with only the callbacks that AdMob overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
