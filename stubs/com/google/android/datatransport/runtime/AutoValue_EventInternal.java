// Stand-in for the transport library's AutoValue_EventInternal: only the members this app's files use.
package com.google.android.datatransport.runtime;

import com.google.firebase.messaging.GmsRpc;

import java.util.Map;

public class AutoValue_EventInternal {
    public String transportName;
    public EncodedPayload encodedPayload;
    public long eventMillis;
    public long uptimeMillis;
    public Integer code;
    public Map autoMetadata;

    public GmsRpc toBuilder() {
        return null;
    }
}
