/*
 * Deferred steps of the Account screen, chosen by kind. Kind 0 records that a turn-off code was
 * dialed and posts kind 1 2.5 seconds later. Kind 1 turns the dialed flag into a did-it-work
 * prompt. Kind 2 is the retry that AccountTask attaches to its error view.
 */
package io.local.screener;

public final class AccountRunnable implements Runnable {
    public final int kind;
    public final AccountScreen screen;

    public AccountRunnable(AccountScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        // kind picks the action: 0 dialed, 1 delayed check, 2 retry, anything else logs only.
        switch (kind) {
            case 0:
                {
                    AccountScreen screen = this.screen;
                    Usage.action(screen.activity, "forward_off");
                    screen.offDialed = true;
                    // Ask whether it worked, in case the screen is still showing.
                    screen.root.postDelayed(new AccountRunnable(screen, 1), 2500L);
                    return;
                }
            case 1:
                {
                    AccountScreen screen = this.screen;
                    // Acts only if offDialed is still set. AccountScreen.open also clears it and
                    // shows the prompt when the member returns from the dialer, so whichever runs
                    // first wins and the other does nothing. Nothing is drawn while the screen is
                    // hidden.
                    if (screen.offDialed && screen.shown) {
                        screen.offDialed = false;
                        screen.offAskBack = true;
                        screen.drawOff();
                    }
                    return;
                }
            case 2:
                {
                    AccountScreen screen = this.screen;
                    // loading stops a second fetch while one is running; AccountTask.done clears
                    // it.
                    if (!screen.loading) {
                        screen.loading = true;
                        AccountTask task = new AccountTask(screen,
                                0);
                        AccountTask done = new AccountTask(screen,
                                3);
                        MemberApi.run(screen.activity, task, done);
                    }
                    return;
                }
            default:
                Usage.action(screen.activity, "forward_off");
                return;
        }
    }
}
