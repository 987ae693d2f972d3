// Stand-in for Firebase's GmsRpc: only the members this app's files use.
package com.google.firebase.messaging;

import com.google.android.datatransport.runtime.AutoValue_EventInternal;

public class GmsRpc {
    public Object firebaseInstallations;
    public Object app;
    public Object userAgentPublisher;
    public Object heartbeatInfo;
    public Object rpc;
    public Object metadata;

    public GmsRpc() {
    }

    public void addMetadata(String key, String value) {
    }

    public AutoValue_EventInternal build() {
        return null;
    }
}
