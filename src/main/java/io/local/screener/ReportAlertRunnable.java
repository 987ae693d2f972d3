package io.local.screener;

import android.content.Context;

// Runs Checker.reportAndAlert, then updates MainActivity on the UI thread.
final class ReportAlertRunnable implements Runnable {
    private final int kind;
    private final MainActivity activity;
    private final Context context;

    ReportAlertRunnable(MainActivity activity, Context context, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.context = context;
    }

    @Override public final void run() {
        Context ctx = this.context;
        MainActivity a = this.activity;
        switch (kind) {
            case 0: Checker.reportAndAlert(ctx);
            // reportAndAlert runs on this thread. Views may only be touched on the UI thread, so
            // results go back through runOnUiThread.
            a.runOnUiThread(a::checkDone);
            break;
            default: Checker.reportAndAlert(ctx);
            a.runOnUiThread(() -> a.updateHealth(false));
            break;
        }
    }
}
