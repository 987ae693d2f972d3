/*
 * Handles a tap on a link by kind. Kind 0 sends an SMS or dial intent for text, kind 1 dials text
 * through Dialer, and any other kind opens a portal page.
 */
package io.local.screener;

import android.content.Intent;
import android.view.View;

public final class LinkClickListener implements View.OnClickListener {
    public final int kind;
    public final String text;
    public final MainActivity owner;

    public LinkClickListener(MainActivity owner, String text, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String text = this.text;
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
                // An sms: prefix selects ACTION_SENDTO and any other text selects ACTION_DIAL, so
                // tel:123 opens the dialer.
                mainActivity.sendTo(text.startsWith("sms:") ? Intent.ACTION_SENDTO : Intent.ACTION_DIAL, text);
                return;
            }
            case 1: {
                Dialer.dial(mainActivity, text, new ClassInitRunnable(2), null);
                return;
            }
            default: {
                // A null path falls back to /portal; otherwise text is appended to the portal base
                // unchanged.
                mainActivity.openPage(Rules.PORTAL + (text == null ? "/portal" : text));
                return;
            }
        }
    }
}
