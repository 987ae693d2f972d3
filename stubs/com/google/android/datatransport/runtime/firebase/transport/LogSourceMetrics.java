// Stand-in for the transport library's LogSourceMetrics: only the members this app's files use.
package com.google.android.datatransport.runtime.firebase.transport;

import java.util.List;

public class LogSourceMetrics {
    public LogSourceMetrics(String logSource, List logEventDropped) {
    }
}
