// Stand-in for the transport library's SQLiteEventStore$$ExternalSyntheticLambda9: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.persistence;

public final class SQLiteEventStore$$ExternalSyntheticLambda9 {
    public SQLiteEventStore$$ExternalSyntheticLambda9(long time) {
    }
}
