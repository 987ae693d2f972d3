// Stand-in for the transport library's TransportFactoryImpl: only the members this app's files use.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.TransportFactory;

import java.util.Set;

public class TransportFactoryImpl implements TransportFactory {
    public Set supportedPayloadEncodings;
    public AutoValue_TransportContext transportContext;
    public Object transportInternal;
}
