// Stand-in for the transport library's LogEventDropped and its Reason: only the members this app's files use.
package com.google.android.datatransport.runtime.firebase.transport;

public class LogEventDropped {
    public LogEventDropped(long eventsDroppedCount, Reason reason) {
    }

    public enum Reason {
        REASON_UNKNOWN,
        MESSAGE_TOO_OLD,
        CACHE_FULL,
        PAYLOAD_TOO_BIG,
        MAX_RETRIES_REACHED,
        INVALID_PAYLOD,
        SERVER_ERROR
    }
}
