// Stand-in for Play services' ConnectionResult: only the members this app's files use.
package com.google.android.gms.common;

public class ConnectionResult {
    public ConnectionResult(int statusCode) {
    }
}
