// Stand-in for Play services' class zzr: three values kept as given, and the listener queue of a task.
package com.google.android.gms.tasks;

import java.util.ArrayList;

public final class zzr {
    public final Object zza;
    public final Object zzb;
    public final boolean zzc;
    private final ArrayList<zzh> queue = new ArrayList<>();

    public zzr(String first, String second, boolean third) {
        zza = first;
        zzb = second;
        zzc = third;
    }

    /** Queues a listener; the task calls it once it is complete. */
    public void zza(zzh listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    /** Calls and drops every queued listener. */
    void flush(zzw task) {
        ArrayList<zzh> due;
        synchronized (queue) {
            due = new ArrayList<>(queue);
            queue.clear();
        }
        for (zzh listener : due) {
            listener.call(task);
        }
    }
}
