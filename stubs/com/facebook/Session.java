// Stand-in for the Facebook Android SDK 3.x Session: opening signs in the user named by the system
// property "facebook.user" ("id:Full Name") and fails without it; the user id is kept as the token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback _callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			_callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session _active;
	private final SharedPreferences _prefs;
	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
	private SessionState _state;
	String _user; // "id:Full Name" once opened

	public Session(Context context) {
		_prefs = context.getSharedPreferences("com.facebook.stub", 0);
		String user = System.getProperty("facebook.user", "");
		_state = !user.isEmpty() && new GraphUser(user).getId().equals(_prefs.getString("token", null))
				? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return _active;
	}

	public static void setActiveSession(Session session) {
		_active = session;
	}

	// Nothing is ever saved into the bundle (UiLifecycleHelper keeps nothing), so nothing to restore.
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback).setPermissions(permissions));
		return session;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request._callback);
		setState(SessionState.OPENING, null);
		String user = System.getProperty("facebook.user", "");
		if (user.isEmpty()) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("facebook.user is not set"));
			return;
		}
		_user = user;
		_prefs.edit().putString("token", new GraphUser(user).getId()).commit();
		setState(SessionState.OPENED, null);
	}

	private void setState(SessionState state, Exception exception) {
		_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks))
			callback.call(this, state, exception);
	}

	public SessionState getState() {
		return _state;
	}

	public boolean isOpened() {
		return _state.isOpened();
	}

	public boolean isClosed() {
		return _state.isClosed();
	}

	public void addCallback(StatusCallback callback) {
		if (!_callbacks.contains(callback))
			_callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		_callbacks.remove(callback);
	}

	// No login activity is ever started, so no result belongs to the session.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
