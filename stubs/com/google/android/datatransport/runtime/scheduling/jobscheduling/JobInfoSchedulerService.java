// Stand-in for the transport library's JobInfoSchedulerService: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobService;

public abstract class JobInfoSchedulerService extends JobService {
}
