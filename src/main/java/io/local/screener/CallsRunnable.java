package io.local.screener;

/**
 * The action is picked by kind: 0 reloads, 1 loads the next page, and anything else clears
 * the notice and reloads, as undo does.
 */
public final class CallsRunnable implements Runnable {
    public final int kind;
    public final CallsScreen screen;

    public CallsRunnable(CallsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        CallsScreen callsScreen = this.screen;
        switch (i) {
            case 0:
                callsScreen.reload();
                return;
            case 1:
                callsScreen.loadMore();
                return;
            default:
                callsScreen.notice = null;
                callsScreen.reload();
                return;
        }
    }
}
