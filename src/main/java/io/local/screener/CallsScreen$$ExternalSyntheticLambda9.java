package io.local.screener;

import android.view.View;

/**
 * Click handler: 0 shows all calls, 1 loads the next page, and anything else goes back.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda9(CallsScreen callsScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.$r8$classId;
        CallsScreen callsScreen = this.f$0;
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
