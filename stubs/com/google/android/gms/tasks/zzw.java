// Stand-in for Play services' task implementation zzw: only the members this app's files use.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public class zzw<TResult> extends Task<TResult> {
    // The listeners still waiting for this task.
    public final zzr zzb = new zzr(null, null, false);
    // Set when the task was canceled; nothing here cancels a task.
    public boolean zzd;
    private boolean complete;
    private TResult result;
    private Exception exception;

    public zzw() {
    }

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && !zzd && exception == null;
    }

    @Override
    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        zzb.zza(new zzh(executor, listener));
        zzi();
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation continuation) {
        zzw<R> next = new zzw<>();
        zzb.zza(new zzh(executor, continuation, next));
        zzi();
        return next;
    }

    /** Sets the result; a task completes only once. */
    public void zzb(TResult value) {
        if (!finish(value, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Sets a failure; a task completes only once. */
    public void zza(Exception e) {
        if (!finish(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Calls the queued listeners when the task is complete. */
    public void zzi() {
        if (isComplete()) {
            zzb.flush(this);
        }
    }

    /** False when the task had already completed. */
    boolean finish(TResult value, Exception e) {
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
            notifyAll();
        }
        zzi();
        return true;
    }
}
