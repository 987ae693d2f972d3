package io.local.screener;

import android.view.View;

public final class OffCodeClick implements View.OnClickListener {
    public final int kind;
    public final AccountScreen screen;
    public final String code;

    /**
     * kind picks the dial follow-up: 0 is the step-by-step flow, any other value is the list
     * shown after deletion.
     */
    public OffCodeClick(AccountScreen screen, String code, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    AccountScreen screen = this.screen;
                    AccountRunnable afterDial = new AccountRunnable(
                            screen, 0);
                    // After dialing, the step-by-step flow records the dial and later asks whether
                    // it worked.
                    Dialer.dial(screen.activity, code, afterDial, null);
                    return;
                }
            default:
                {
                    AccountScreen screen = this.screen;
                    AccountRunnable afterDial = new AccountRunnable(
                            screen, 3);
                    // The list after deletion only logs usage and tracks no state.
                    Dialer.dial(screen.activity, code, afterDial, null);
                    return;
                }
        }
    }
}
