// Stand-in for the Facebook Android SDK 3.x GraphUser: a Graph API user, here made from an
// "id:Full Name" setting entry.
package com.facebook.model;

public class GraphUser {
	private final String _id;
	private final String _name;

	public GraphUser(String idAndName) {
		int colon = idAndName.indexOf(':');
		_id = colon < 0 ? idAndName : idAndName.substring(0, colon);
		_name = colon < 0 ? idAndName : idAndName.substring(colon + 1);
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}
}
