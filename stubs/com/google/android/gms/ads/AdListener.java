// Stand-in for the Google Mobile Ads AdListener: ad events, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
