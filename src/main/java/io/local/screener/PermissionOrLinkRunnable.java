package io.local.screener;

import android.os.SystemClock;

// Kind 0 asks for an Android permission, kind 1 handles a phone link reply.
final class PermissionOrLinkRunnable implements Runnable {
    private final int kind;
    private final MainActivity activity;
    private final String text;
    private final Object extra;
    private final boolean flag;

    /**
     * The argument order picks the kind: a String extra means a permission request, a LinkReply
     * means a link reply.
     */
    PermissionOrLinkRunnable(MainActivity activity, String text, String extra, boolean flag) {
        kind = 0;
        this.activity = activity;
        this.text = text;
        this.extra = extra;
        this.flag = flag;
    }

    PermissionOrLinkRunnable(MainActivity activity, String text, boolean flag, Api.LinkReply extra) {
        kind = 1;
        this.activity = activity;
        this.text = text;
        this.flag = flag;
        this.extra = extra;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
            MainActivity a = activity;
            Lang.markAsked(a, text);
            a.askingPermission = text;
            a.askingWhy = (String) extra;
            a.couldExplainBefore = flag;
            a.askedAt = SystemClock.elapsedRealtime();
            // Request code 2 is shared with the notification request in MainActivityTask.
            a.requestPermissions(new String[]{text}, 2);
            break;
        }
            default: {
            MainActivity a = activity;
            String token = text;
            boolean ready = flag;
            Api.LinkReply rep = (Api.LinkReply) extra;
            if (a.isDestroyed()) break;
            // A reply for another token is ignored unless it is ready and no token is pending.
            if (!token.equals(a.linkToken)) {
                if (!ready || a.linkToken != null) break;
            }
            if (ready) {
                a.linkToken = null;
                if (a.dialog != null) a.dialog.dismiss();
                a.dialog = null;
                // After a language redraw, show and goOn are skipped.
                if (a.redrawForLanguage()) break;
                a.show();
                a.goOn();
            } else a.linkProblem(token, rep);
            break;
        }
        }
    }

}
