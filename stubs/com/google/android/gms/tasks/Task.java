// Stand-in for Play services' Task: only the members this app's files use.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

/** A result that comes later. A task completes once, under its own lock, and then notifies waiters on it. */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener listener);

    public abstract <R> Task<R> continueWith(Executor executor, Continuation continuation);
}
