// Stand-in for the transport library's Clock (the type of SQLiteEventStore.wallClock): only the members this app's files use.
package com.google.android.datatransport.runtime.time;

public interface Clock {
    long getTime();
}
