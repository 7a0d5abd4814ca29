/*
 * Stand-in for Google's mobile ads (com.google.android.gms.ads): a plain blank interstitial, with no
 * ad service behind it. loadAd loads it and tells the listener onAdLoaded; show opens it and, having
 * nothing to show, closes it again, after which it must be loaded anew.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context) {
	}

	/**
	 * A blank ad is the same for every ad unit.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		listener.onAdLoaded();
	}

	public void show() {
		if (loaded) {
			loaded = false;
			listener.onAdOpened();
			listener.onAdClosed();
		}
	}
}
