// Stand-in for the transport library's SynchronizationException: only the members this app's files use.
package com.google.android.datatransport.runtime.synchronization;

public class SynchronizationException extends RuntimeException {
}
