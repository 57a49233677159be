// Stand-in for the Facebook Android SDK 3.x Response: the reply handed to Request callbacks; the app
// reads nothing from it.
package com.facebook;

public class Response {
	Response() {
	}
}
