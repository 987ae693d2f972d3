// Stand-in for the transport library's JobInfoScheduler: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;

public class JobInfoScheduler {
    public void schedule(AutoValue_TransportContext context, int attemptNumber, boolean force) {
    }
}
