// Stand-in for the Google Mobile Ads AdView: instead of a served banner it shows a plain grey bar of
// the asked size once loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize _adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		_adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.GRAY);
	}

	// No banner is fetched or refreshed in the background here, so there is nothing to release.
	public void destroy() {
	}

	// Full width, the size's height in dp.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = _adSize == null ? 0 : (int) (_adSize._heightDp * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
}
