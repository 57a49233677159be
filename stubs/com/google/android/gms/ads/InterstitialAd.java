// Stand-in for the Google Mobile Ads InterstitialAd: loading succeeds at once; show() counts a show
// and the ad is closed right away.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener _adListener = new AdListener() {
	};
	private boolean _loaded;
	private int _showCount;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		_adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		_loaded = true;
		_adListener.onAdLoaded();
	}

	public boolean isLoaded() {
		return _loaded;
	}

	public void show() {
		if (!_loaded)
			return;
		_showCount++;
		_loaded = false;
		_adListener.onAdClosed();
	}

	public int getShowCount() {
		return _showCount;
	}
}
