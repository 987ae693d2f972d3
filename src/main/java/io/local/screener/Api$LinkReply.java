package io.local.screener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zzah;

/** A status and a body; status 0 when a link request failed. */
public final class Api$LinkReply {
    public final int status;
    public final Object body;   // An org.json value, a ConnectionResult, or null.

    public Api$LinkReply(int status, Object body) {
        this.status = status;
        this.body = body;
    }

    /**
     * The arguments come in the reverse order of the other constructor, and the body must be
     * non-null.
     */
    public Api$LinkReply(ConnectionResult body, int status) {
        zzah.checkNotNull(body);
        this.body = body;
        this.status = status;
    }
}
