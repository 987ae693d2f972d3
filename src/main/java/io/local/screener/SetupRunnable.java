/*
 * Runnables posted for the setup screen, with kind choosing the job. The jobs are a reload, one
 * poll round, a scroll to the top, and the two timed steps around dialing a carrier code.
 */
package io.local.screener;


public final class SetupRunnable implements Runnable {
    public final int kind;
    public final SetupScreen screen;

    public SetupRunnable(SetupScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.screen.load(true);
                break;
            case 1:
                SetupScreen setupScreen = this.screen;
                // The same test as SetupScreen.poll. While a request is in flight it only
                // reschedules; when the screen is closed, schedulePoll returns without posting,
                // which ends polling.
                if (!setupScreen.open || setupScreen.working || setupScreen.loading) {
                    setupScreen.schedulePoll();
                    return;
                } else {
                    // SetupTask kind 2 fetches setup. Kind 3, as the completion, takes SetupTask's
                    // default branch, which applies the result only without a problem and while no
                    // send is in flight.
                    MemberApi.run(setupScreen.a, new SetupTask(setupScreen, 2), new SetupTask(setupScreen, 3));
                    return;
                }
            case 2:
                this.screen.page.scroll.smoothScrollTo(0, 0);
                break;
            case 3:
                SetupScreen setupScreen2 = this.screen;
                Usage.action(setupScreen2.a, "forward_on");
                // dialed is set before the delay. If open() runs first when the member returns, it
                // turns dialed into askBack and clears it, so kind 4 then does nothing.
                setupScreen2.dialed = true;
                setupScreen2.root.postDelayed(new SetupRunnable(setupScreen2, 4), 2500L);
                break;
            case 4:
                SetupScreen setupScreen3 = this.screen;
                // After 2.5 s, if dialed is still set and the screen is open, the screen switches
                // to asking whether the code worked.
                if (setupScreen3.dialed && setupScreen3.open) {
                    setupScreen3.dialed = false;
                    setupScreen3.askBack = true;
                    setupScreen3.draw();
                    return;
                }
                return;
            default:
                this.screen.load(true);
                break;
        }
    }
}
