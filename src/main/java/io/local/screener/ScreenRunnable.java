/*
 * Kinds 0 and 1 form a two-step pair that shares the same owner and screen: the background step
 * creates the UI-thread step itself.
 */
package io.local.screener;

// kind 0 runs the check off the UI thread, then posts kind 1 to reopen the screen.
public final class ScreenRunnable implements Runnable {
    public final int kind;
    public final Screen screen;
    public final MainActivity owner;

    public ScreenRunnable(MainActivity owner, Screen screen, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.screen = screen;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.owner;
        switch (this.kind) {
            case 0: {
                Checker.reportAndAlert(mainActivity.getApplicationContext());
                mainActivity.runOnUiThread(new ScreenRunnable(mainActivity, this.screen, 1));
                return;
            }
            default: {
                // The screen is reopened only if the activity still exists, this screen is still
                // the current overlay and no web page is showing. A check that finishes after the
                // user has moved on is dropped.
                if (!mainActivity.isDestroyed() && mainActivity.overlay == this.screen && !mainActivity.onWeb) {
                    this.screen.open(true);
                    return;
                }
                return;
            }
        }
    }
}
