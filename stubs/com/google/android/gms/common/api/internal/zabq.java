// Stand-in for Play services' internal class zabq: only the members this app's files use.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api$Client;

public class zabq {
    public Api$Client zac;

    public void zaG() {
    }
}
