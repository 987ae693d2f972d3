// Stand-in for the transport library's TransportFactory: the files only cast to it.
package com.google.android.datatransport;

public interface TransportFactory {
}
