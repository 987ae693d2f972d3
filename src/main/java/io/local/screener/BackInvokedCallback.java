/*
 * Passes a system back gesture on to the owning activity's goBack(), so the real back handling
 * stays in MainActivity rather than in this callback.
 */
package io.local.screener;

import android.window.OnBackInvokedCallback;

public final class BackInvokedCallback implements OnBackInvokedCallback {
    public final MainActivity owner;

    public BackInvokedCallback(MainActivity mainActivity) {
        this.owner = mainActivity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        MainActivity mainActivity = this.owner;
        mainActivity.goBack();
    }
}
