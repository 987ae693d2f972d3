// Stand-in for Play services' listener holder zzh: only the members this app's files use, and the call a task makes.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class zzh {
    // Held while the listener is read and called.
    public final Object zzb = new Object();
    public Object zzc;
    private final Executor executor;
    private final int kind;   // 0 success, 1 failure, 2 canceled, 3 continuation
    private final zzw next;

    public zzh(Executor executor, OnFailureListener listener) {
        this(executor, listener, 1, null);
    }

    public zzh(Executor executor, OnCanceledListener listener) {
        this(executor, listener, 2, null);
    }

    zzh(Executor executor, OnSuccessListener listener) {
        this(executor, listener, 0, null);
    }

    zzh(Executor executor, Continuation continuation, zzw next) {
        this(executor, continuation, 3, next);
    }

    private zzh(Executor executor, Object listener, int kind, zzw next) {
        this.executor = executor;
        this.zzc = listener;
        this.kind = kind;
        this.next = next;
    }

    /** Runs the listener on its executor when the finished task's outcome is the one it waits for. */
    void call(zzw task) {
        boolean canceled = task.zzd;
        boolean success = task.isSuccessful();
        if (kind == 3) {
            executor.execute(() -> {
                try {
                    next.zzb(((Continuation) zzc).then((Task) task));
                } catch (Exception e) {
                    next.zza(e);
                }
            });
        } else if (kind == 0 && success) {
            executor.execute(() -> {
                synchronized (zzb) {
                    ((OnSuccessListener) zzc).onSuccess(task.getResult());
                }
            });
        } else if (kind == 1 && !success && !canceled) {
            executor.execute(() -> {
                synchronized (zzb) {
                    ((OnFailureListener) zzc).onFailure(task.getException());
                }
            });
        } else if (kind == 2 && canceled) {
            executor.execute(() -> {
                synchronized (zzb) {
                    ((OnCanceledListener) zzc).onCanceled();
                }
            });
        }
    }
}
