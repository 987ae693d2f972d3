// Stand-in for the transport library's SQLiteEventStore.Metadata, under the top-level name the files import: only the members they use.
package com.google.android.datatransport.runtime.scheduling.persistence;

public final class SQLiteEventStore$Metadata {
    public final String key;
    public final String value;

    public SQLiteEventStore$Metadata(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
