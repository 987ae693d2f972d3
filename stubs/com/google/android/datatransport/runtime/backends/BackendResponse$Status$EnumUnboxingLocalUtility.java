// Stand-in for the transport library's BackendResponse$Status$EnumUnboxingLocalUtility: an unboxed enum value is its ordinal plus one.
package com.google.android.datatransport.runtime.backends;

public final class BackendResponse$Status$EnumUnboxingLocalUtility {
    private BackendResponse$Status$EnumUnboxingLocalUtility() {
    }

    /** The ordinal of an enum value stored as ordinal + 1; for example 1 gives 0. */
    public static int ordinal(int value) {
        return value - 1;
    }
}
