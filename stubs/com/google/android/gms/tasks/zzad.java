// Stand-in for Play services' waiter zzad: released by any outcome of the task it listens to.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public final class zzad implements OnSuccessListener, OnFailureListener, OnCanceledListener {
    public final CountDownLatch zza = new CountDownLatch(1);

    public zzad() {
    }

    @Override
    public void onSuccess(Object result) {
        zza.countDown();
    }

    @Override
    public void onFailure(Exception e) {
        zza.countDown();
    }

    @Override
    public void onCanceled() {
        zza.countDown();
    }
}
