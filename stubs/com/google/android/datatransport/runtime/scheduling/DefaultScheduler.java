// Stand-in for the transport library's DefaultScheduler: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;

public class DefaultScheduler {
    public Object eventStore;
    public JobInfoScheduler workScheduler;
}
