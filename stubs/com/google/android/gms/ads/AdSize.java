// Stand-in for the Google Mobile Ads AdSize: a banner size; SMART_BANNER spans the width, 50dp high.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int _heightDp;

	private AdSize(int heightDp) {
		_heightDp = heightDp;
	}
}
