/*
 * Stand-in for Google's mobile ads (com.google.android.gms.ads): an ad request, which for the blank
 * ad of InterstitialAd carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
