// Stand-in for Play services' TaskCompletionSource: only the members this app's files use.
package com.google.android.gms.tasks;

public class TaskCompletionSource {
    public final zzw zza = new zzw();

    public void setResult(Object value) {
        zza.zzb(value);
    }

    /** False when the task had already completed. */
    public boolean trySetException(Exception e) {
        return zza.finish(null, e);
    }
}
