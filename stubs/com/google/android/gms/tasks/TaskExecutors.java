// Stand-in for Play services' TaskExecutors: only the members this app's files use.
package com.google.android.gms.tasks;

public final class TaskExecutors {
    public static final zzt zza = new zzt();

    private TaskExecutors() {
    }
}
