// Stand-in for the transport library's AutoValue_Event: only the members this app's files use.
package com.google.android.datatransport;

public class AutoValue_Event {
    public AutoValue_Event(Object payload, AutoValue_ProductData productData) {
    }
}
