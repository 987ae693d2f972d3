// Stand-in for the transport library's PriorityMapping: only the members this app's files use.
package com.google.android.datatransport.runtime.util;

import com.google.android.datatransport.Priority;

public final class PriorityMapping {
    private PriorityMapping() {
    }

    public static int toInt(Priority priority) {
        return 0;
    }
}
