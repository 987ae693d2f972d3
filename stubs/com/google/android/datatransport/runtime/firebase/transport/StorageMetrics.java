// Stand-in for the transport library's StorageMetrics: only the members this app's files use.
package com.google.android.datatransport.runtime.firebase.transport;

public class StorageMetrics {
    public StorageMetrics(long currentCacheSizeBytes, long maxCacheSizeBytes) {
    }
}
