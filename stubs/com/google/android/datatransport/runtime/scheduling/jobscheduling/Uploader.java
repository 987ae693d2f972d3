// Stand-in for the transport library's Uploader: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * logAndUpdateState does nothing here, while the library's uploads the context's stored events.
 */
public class Uploader {
    public Context context;
    public SynchronizationGuard guard;
    public EventStore eventStore;
    public JobInfoScheduler workScheduler;
    public Object clientHealthMetricsStore;

    public void logAndUpdateState(AutoValue_TransportContext context, int attemptNumber) {
    }
}
