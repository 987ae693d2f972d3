// Stand-in for Play services' WakeLock: only the members this app's files use.
package com.google.android.gms.stats;

public class WakeLock {
    public final Object zzf = new Object();
    public Object zzp;
    public int zzh;

    public boolean isHeld() {
        return false;
    }

    public void zzc() {
    }

    public void zzd() {
    }
}
