package com.galravo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Small platform helpers shared by the activity and its dialogs.
 */
public class Helper {
	//opens this app's store page: the market app first, then the web store
	public static void gotoApp(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e2) {
			}
		}
	}
}
