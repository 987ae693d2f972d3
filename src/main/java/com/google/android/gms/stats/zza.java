/*
 * A Runnable that, depending on the integer given when it was built, performs one of several
 * timeout or callback actions on the stored target. Those actions include force-releasing a held
 * WakeLock, failing a pending task with a TIMEOUT IOException, disconnecting a signed-out client,
 * passing a ConnectionResult of code 4 to a handler, or calling a cancel listener.
 */
package com.google.android.gms.stats;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.internal.zaae;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.zzh;
import com.google.firebase.messaging.Store;

import io.local.screener.Api;

import java.io.IOException;

public final class zza implements Runnable {

    public final int $r8$classId;
    public final Object zza;

    /**
     * The kind picks the branch in run, and the target must be the type that branch casts to, or
     * run throws ClassCastException.
     */
    public zza(int kind, Object target) {
        $r8$classId = kind;
        zza = target;
    }

    public zza(zaae owner, Api.LinkReply reply) {
        $r8$classId = 5;
        zza = reply;
    }

    @Override
    public final void run() {
        switch ($r8$classId) {
            case 0:
                WakeLock wakeLock = (WakeLock) zza;
                Object obj;
                obj = wakeLock.zzf;
                // The held check and the release happen while holding the wake lock's zzf monitor.
                synchronized (obj) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock",
                                String.valueOf(wakeLock.zzp).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        wakeLock.zzc();
                        // A second check handles a lock that is still held after zzc; only then is
                        // zzh set to 1 before zzd.
                        if (wakeLock.isHeld()) {
                            wakeLock.zzh = 1;
                            wakeLock.zzd();
                        }
                    }
                    return;
                }
            case 1:
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) zza;
                IOException e = new IOException("TIMEOUT");
                // trySetException returns false when the task already finished, so the warning is
                // logged only when this timeout decided the outcome.
                if (taskCompletionSource.trySetException(e)) {
                    Log.w("Rpc", "No response");
                }
                return;
            case 2:
                ((zabq) zza).zaG();
                return;
            case 3:
                Store store = ((Store) zza);
                Api$Client client = ((zabq) store.store).zac;
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 4:
                zact zactVar = (zact) zza;
                zactVar.zah.zae(new ConnectionResult(4));
                return;
            case 5:
                throw null;
            // Any kind other than 0 to 5, such as 6, lands here.
            default:
                zzh zzhVar = (zzh) zza;
                synchronized (zzhVar.zzb) {
                    OnCanceledListener onCanceledListener = (OnCanceledListener) zzhVar.zzc;
                    if (onCanceledListener != null) {
                        onCanceledListener.onCanceled();
                    }
                    return;
                }
        }
    }
}
