// Stand-in for the BaseGameUtils GameHelper (Play Games sign-in helper): onStart signs in the player
// named by the system property "playgames.player" and fails without it.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;

	private final GoogleApiClient _client = new GoogleApiClient();
	private GameHelperListener _listener;
	private boolean _signedIn;

	public GameHelper(Activity activity, int clientsToUse) {
	}

	public void setup(GameHelperListener listener) {
		_listener = listener;
	}

	public void onStart(Activity activity) {
		_signedIn = !System.getProperty("playgames.player", "").isEmpty();
		if (_signedIn)
			_listener.onSignInSucceeded();
		else
			_listener.onSignInFailed();
	}

	// Sign-in is kept across stop and start.
	public void onStop() {
	}

	// No sign-in activity is ever started, so no result belongs to the helper.
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
	}

	public boolean isSignedIn() {
		return _signedIn;
	}

	public GoogleApiClient getApiClient() {
		return _client;
	}
}
