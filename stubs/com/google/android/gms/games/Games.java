// Stand-in for the Google Play games services entry point Games: only its Achievements API.
package com.google.android.gms.games;

public final class Games {
	public static final com.google.android.gms.games.achievement.Achievements Achievements =
			new com.google.android.gms.games.achievement.Achievements();
}
