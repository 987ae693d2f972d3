package io.local.screener;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Serves two uses: a critical section that reschedules an upload, and a request for a later page
 * of calls. In the second use, f$1 is the offset and f$2 the filter.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda20 implements SynchronizationGuard.CriticalSection, MemberApi.Task {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda20(Uploader uploader, AutoValue_TransportContext autoValueTransportContext, int i) {
        this.f$0 = uploader;
        this.f$2 = autoValueTransportContext;
        this.f$1 = i;
    }

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda20(int i, CallsScreen callsScreen, String str) {
        this.f$0 = callsScreen;
        this.f$1 = i;
        this.f$2 = str;
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public Object execute() {
        Uploader uploader = (Uploader) this.f$0;
        int i = this.f$1;
        // Rescheduled with the count one higher than i.
        uploader.workScheduler.schedule((AutoValue_TransportContext) this.f$2, i + 1, false);
        return null;
    }

    @Override // io.local.screener.MemberApi.Task
    public Object run() throws MemberApi.Problem {
        CallsScreen callsScreen = (CallsScreen) this.f$0;
        // Example: offset 50 with filter "all" asks for "calls?offset=50&limit=50&show=all".
        return MemberApi.get(callsScreen.activity, "calls?offset=" + this.f$1 + "&limit=50&show=" + ((String) this.f$2));
    }
}
