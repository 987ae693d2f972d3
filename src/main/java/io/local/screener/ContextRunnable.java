/*
 * Runs one background job on a shared Context, chosen by the integer kind given at construction.
 * Kind 0 refreshes AppConfig, applies any Boolean it returns to the Usage switch, and then records
 * an app_open event. The other kinds refresh config, sync Push, read exits and send pending
 * Reporter work, or look up the Lang key. Kinds 3, 5, 6 and the default swallow any Throwable, so
 * run returns quietly.
 */
package io.local.screener;

import android.content.Context;

public final class ContextRunnable implements Runnable {
    public final int kind;
    public final Context context;

    public ContextRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                Boolean refresh = AppConfig.refresh(context);
                // A null refresh leaves the usage switch as it was, so only a non-null value turns
                // analytics on or off.
                if (refresh != null) {
                    Usage.setOn(context, refresh.booleanValue());
                }
                // This is recorded after the switch update because Usage.add drops the event
                // unless the switch is now on.
                Usage.add(context, Usage.event("app_open", null, null, null));
                return;
            case 1:
                AppConfig.refresh(this.context);
                return;
            case 2:
                Push.sync(this.context);
                return;
            case 3:
                try {
                    Reporter.sendPending(this.context);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 4:
                Push.sync(this.context);
                return;
            case 5:
                try {
                    Reporter.sendPending(this.context);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            case 6:
                try {
                    Reporter.readExits(this.context);
                    Reporter.sendPending(this.context);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            // Any kind outside 0 to 6 lands here.
            default:
                try {
                    Lang.key(this.context);
                    return;
                } catch (Throwable ignored) {
                    return;
                }
        }
    }
}
