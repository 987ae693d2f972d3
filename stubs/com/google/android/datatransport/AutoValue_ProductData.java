// Stand-in for the transport library's AutoValue_ProductData: only the members this app's files use.
package com.google.android.datatransport;

public class AutoValue_ProductData {
    public AutoValue_ProductData(Integer productId) {
    }
}
