package io.local.screener;

/**
 * The action is picked by $r8$classId: 0 reloads, 1 loads the next page, and anything else clears
 * the notice and reloads, as undo does.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda0(CallsScreen callsScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.$r8$classId;
        CallsScreen callsScreen = this.f$0;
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
