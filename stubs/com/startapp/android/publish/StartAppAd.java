// Stand-in for the StartApp SDK StartAppAd: records the calls made to it, in order, and shows nothing.
// The constructor runs before the activity's onCreate, so it leaves the context alone.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class StartAppAd {
	private static final List<String> _calls = new ArrayList<String>();

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
		_calls.add("showSplash");
	}

	public void onResume() {
		_calls.add("onResume");
	}

	public void onPause() {
		_calls.add("onPause");
	}

	public void onSaveInstanceState(Bundle outState) {
		_calls.add("onSaveInstanceState");
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		_calls.add("onRestoreInstanceState");
	}

	// Calls made so far by every instance, by method name.
	public static List<String> getCalls() {
		return _calls;
	}
}
