// Stand-in for the transport library's SynchronizationGuard and its CriticalSection: only the members this app's files use.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {
    interface CriticalSection {
        Object execute();
    }
}
