// Stand-in for the transport library's EventStore: the files use it only as a type.
package com.google.android.datatransport.runtime.scheduling.persistence;

public interface EventStore {
}
