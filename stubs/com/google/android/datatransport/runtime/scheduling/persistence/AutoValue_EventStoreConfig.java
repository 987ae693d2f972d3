// Stand-in for the transport library's AutoValue_EventStoreConfig: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.persistence;

public class AutoValue_EventStoreConfig {
    public static final AutoValue_EventStoreConfig DEFAULT = new AutoValue_EventStoreConfig();

    public int loadBatchSize;
    public long maxStorageSizeInBytes;
    public int maxBlobByteSizePerRow;
}
