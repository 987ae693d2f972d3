// Stand-in for the transport library's Priority: the files name no constant, only the type and values().
package com.google.android.datatransport;

public enum Priority {
}
