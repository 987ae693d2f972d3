// Stand-in for Play services' internal class zact: only the members this app's files use.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.ConnectionResult;

public class zact {
    // The files need only something with zae(ConnectionResult) here.
    public zact zah;

    public void zae(ConnectionResult result) {
    }
}
