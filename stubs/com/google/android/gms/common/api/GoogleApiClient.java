// Stand-in for Google Play services' GoogleApiClient: the client handle that GameHelper hands out and
// the Achievements calls take; it holds nothing here.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
