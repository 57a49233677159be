// Stand-in for the Facebook Android SDK 3.x Request (Graph API call): /me answers the session's user,
// /me/friends the users of the system property "facebook.friends" ("id1:Name One,id2:Name Two");
// without an opened session the callback gets null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session _session;
	private final GraphUserCallback _meCallback;
	private final GraphUserListCallback _friendsCallback;
	private Bundle _parameters = new Bundle();

	private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
		_session = session;
		_meCallback = meCallback;
		_friendsCallback = friendsCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public Bundle getParameters() {
		return _parameters;
	}

	public void setParameters(Bundle parameters) {
		_parameters = parameters;
	}

	// Answers later on the main thread, as the SDK does after its network call.
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean opened = _session != null && _session.isOpened();
				if (_meCallback != null) {
					_meCallback.onCompleted(opened ? new GraphUser(_session._user) : null, new Response());
					return;
				}
				List<GraphUser> users = null;
				if (opened) {
					users = new ArrayList<GraphUser>();
					for (String friend : System.getProperty("facebook.friends", "").split(","))
						if (!friend.trim().isEmpty())
							users.add(new GraphUser(friend.trim()));
				}
				_friendsCallback.onCompleted(users, new Response());
			}
		});
	}
}
