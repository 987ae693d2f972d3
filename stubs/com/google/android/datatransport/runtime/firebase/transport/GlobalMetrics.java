// Stand-in for the transport library's GlobalMetrics: only the members this app's files use.
package com.google.android.datatransport.runtime.firebase.transport;

public class GlobalMetrics {
    public GlobalMetrics(StorageMetrics storageMetrics) {
    }
}
