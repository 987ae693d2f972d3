// Stand-in for Play services' precondition helper zzah: only the members this app's files use.
package com.google.android.gms.common.internal;

public final class zzah {
    private zzah() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }

    public static void checkNotGoogleApiHandlerThread() {
    }
}
