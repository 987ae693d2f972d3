// Stand-in for Firebase's GmsRpc$$ExternalSyntheticLambda0: only the members this app's files use.
package com.google.firebase.messaging;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class GmsRpc$$ExternalSyntheticLambda0 implements SynchronizationGuard.CriticalSection {
    public GmsRpc$$ExternalSyntheticLambda0(int kind, EventStore eventStore) {
    }

    @Override
    public Object execute() {
        return null;
    }
}
