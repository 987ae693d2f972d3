package io.local.screener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// Phone linking dialog buttons of MainActivity.
final class ConnectDialogClick implements DialogInterface.OnClickListener {
    private final int kind;
    private final MainActivity activity;
    private final String text;

    ConnectDialogClick(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override public final void onClick(DialogInterface d, int button) {
        String token = this.text;
        MainActivity a = this.activity;
        switch (kind) {
            case 0: {
            a.showDialog(new AlertDialog.Builder(a).setMessage(R.string.connecting));
            AlertDialog progress = a.dialog;
            // A 20000 ms timeout on the UI root runs alongside the link thread. Both get the
            // token, and the timeout also gets the progress dialog.
            a.root.postDelayed(new ReportRunnable(a, token, progress, 5), 20000L);
            Context ctx = a.getApplicationContext();
            // The link check runs on its own thread named "link", off the UI thread.
            new Thread(new ReportRunnable(a, token, ctx), "link").start();
            break;
        }
            default: a.checkLink(token); break;
        }
    }

}
