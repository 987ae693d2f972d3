package io.local.screener;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Serves two uses: a critical section that reschedules an upload, and a request for a later page
 * of calls. In the second use, attemptOrOffset is the offset and contextOrFilter the filter.
 */
public final class RescheduleTask implements SynchronizationGuard.CriticalSection, MemberApi.Task {
    public final Object owner;
    public final int attemptOrOffset;
    public final Object contextOrFilter;

    public RescheduleTask(Uploader uploader, AutoValue_TransportContext transportContext, int attempt) {
        this.owner = uploader;
        this.contextOrFilter = transportContext;
        this.attemptOrOffset = attempt;
    }

    public RescheduleTask(int offset, CallsScreen screen, String filter) {
        this.owner = screen;
        this.attemptOrOffset = offset;
        this.contextOrFilter = filter;
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public Object execute() {
        Uploader uploader = (Uploader) this.owner;
        int i = this.attemptOrOffset;
        // Rescheduled with the count one higher than i.
        uploader.workScheduler.schedule((AutoValue_TransportContext) this.contextOrFilter, i + 1, false);
        return null;
    }

    @Override // io.local.screener.MemberApi.Task
    public Object run() throws MemberApi.Problem {
        CallsScreen callsScreen = (CallsScreen) this.owner;
        // Example: offset 50 with filter "all" asks for "calls?offset=50&limit=50&show=all".
        return MemberApi.get(callsScreen.activity, "calls?offset=" + this.attemptOrOffset + "&limit=50&show=" + ((String) this.contextOrFilter));
    }
}
