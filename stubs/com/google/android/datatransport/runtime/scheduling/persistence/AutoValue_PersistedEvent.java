// Stand-in for the transport library's AutoValue_PersistedEvent: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;

/**
 * Accepts a null context or event, while the library's constructor throws on them.
 */
public class AutoValue_PersistedEvent {
    public final long id;
    public final AutoValue_TransportContext transportContext;
    public final AutoValue_EventInternal event;

    public AutoValue_PersistedEvent(long id, AutoValue_TransportContext transportContext, AutoValue_EventInternal event) {
        this.id = id;
        this.transportContext = transportContext;
        this.event = event;
    }
}
