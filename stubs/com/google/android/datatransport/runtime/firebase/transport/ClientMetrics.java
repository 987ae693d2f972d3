// Stand-in for the transport library's ClientMetrics: only the members this app's files use.
package com.google.android.datatransport.runtime.firebase.transport;

import java.util.List;

public class ClientMetrics {
    public ClientMetrics(TimeWindow window, List logSourceMetrics, GlobalMetrics globalMetrics, String appNamespace) {
    }
}
