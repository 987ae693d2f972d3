// Stand-in for the transport library's AutoValue_TransportContext and its builder: only the members this app's files use.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Priority;

public class AutoValue_TransportContext {
    public final String backendName;
    public final Priority priority;
    public final byte[] extras;

    AutoValue_TransportContext(String backendName, Priority priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The files set the priority as steps and the extras as number. */
    public static final class Builder {
        public Priority steps;
        public byte[] number;
        private String backendName;

        public void setBackendName(String backendName) {
            this.backendName = backendName;
        }

        public AutoValue_TransportContext build() {
            return new AutoValue_TransportContext(backendName, steps, number);
        }
    }
}
