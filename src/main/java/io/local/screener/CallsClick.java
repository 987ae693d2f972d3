/*
 * Turns a button tap into one CallsScreen call, chosen by the kind fixed when the listener is
 * built, so each button gets its own instance.
 */
package io.local.screener;

import android.view.View;

/**
 * Click handler: 0 shows all calls, 1 loads the next page, and anything else goes back.
 */
public final class CallsClick implements View.OnClickListener {
    public final int kind;
    public final CallsScreen screen;

    public CallsClick(CallsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The tapped view is never read; kind and screen alone decide the action.
        int i = this.kind;
        CallsScreen callsScreen = this.screen;
        switch (i) {
            case 0:
                callsScreen.choose("all");
                return;
            case 1:
                callsScreen.loadMore();
                return;
            default:
                callsScreen.back();
                return;
        }
    }
}
