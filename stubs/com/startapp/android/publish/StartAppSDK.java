// Stand-in for the StartApp SDK initialiser: counts init calls and does nothing more.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	private static int _initCount;

	public static void init(Context context, String devId, String appId, boolean returnAds) {
		_initCount++;
	}

	public static int getInitCount() {
		return _initCount;
	}
}
