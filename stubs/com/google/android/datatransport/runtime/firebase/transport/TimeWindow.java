// Stand-in for the transport library's TimeWindow: the files use it only as a type.
package com.google.android.datatransport.runtime.firebase.transport;

public class TimeWindow {
}
