// Stand-in for Play services' runnable zzc: runs a callable and completes its task with the outcome.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

public final class zzc implements Runnable {
    private final zzw task;
    private final Callable callable;

    public zzc(zzw task, Callable callable, int kind) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.zzb(callable.call());
        } catch (Exception e) {
            task.zza(e);
        }
    }
}
