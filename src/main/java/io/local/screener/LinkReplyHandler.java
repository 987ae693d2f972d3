package io.local.screener;

import java.util.Collections;
import java.util.Map;

// Handles the server's reply to entering the portal.
final class LinkReplyHandler implements Runnable {
    private final MainActivity activity;
    private final int seq;
    private final Api.LinkReply reply;

    LinkReplyHandler(MainActivity activity, int seq, Api.LinkReply reply) {
        this.activity = activity;
        this.seq = seq;
        this.reply = reply;
    }

    @Override public final void run() {
        MainActivity a = this.activity;
        // Stale replies are dropped. seq must equal the latest enterSeq, and the portal must still
        // be on screen.
        if (a.isDestroyed() || seq != a.enterSeq || a.portal == null || !a.onWeb) return;
        // 200 enters the portal, other client errors ask to sign in again, the rest count as failed.
        switch (reply.status == 200 ? 1
                : reply.status == 0 || reply.status == 429 || reply.status >= 500 ? 3 : 2) {
            case 1: {
                a.clearOnFinish = true;
                PortalView portal = a.portal;
                String url = Rules.PORTAL + "/app/enter";
                // The reply body is the ticket, sent as a header on the portal load.
                Map<String, String> headers = Collections.singletonMap("x-nexus-ticket", (String) reply.body);
                portal.stopping = false;
                portal.web.loadUrl(url, headers);
                break;
            }
            case 2:
                a.signInAgain();
                break;
            default:
                // Status 0 passes false to failed, while 429 and 5xx pass true.
                a.failed(reply.status != 0);
                break;
        }
    }
}
