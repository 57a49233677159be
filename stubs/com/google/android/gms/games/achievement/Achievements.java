// Stand-in for the Google Play games services Achievements API: unlocks and increments are kept in
// memory (readable by a run) instead of being sent to Play Games.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
	private final Set<String> _unlocked = new HashSet<String>();
	private final Map<String, Integer> _steps = new HashMap<String, Integer>();

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Integer steps = _steps.get(id);
		_steps.put(id, (steps == null ? 0 : steps) + numSteps);
	}

	public void unlock(GoogleApiClient client, String id) {
		_unlocked.add(id);
	}

	public Set<String> getUnlocked() {
		return _unlocked;
	}

	// Steps added so far per achievement id.
	public Map<String, Integer> getSteps() {
		return _steps;
	}
}
