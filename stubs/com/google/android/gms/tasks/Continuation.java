// Stand-in for Play services' Continuation: the files override then in two forms, so both are defaults.
package com.google.android.gms.tasks;

public interface Continuation {
    default Object then(Task task) throws Exception {
        return then((zzw) task);
    }

    default Object then(zzw task) throws Exception {
        throw new UnsupportedOperationException();
    }
}
