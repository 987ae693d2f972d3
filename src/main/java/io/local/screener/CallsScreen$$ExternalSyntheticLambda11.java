package io.local.screener;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Click handler for the mark buttons. Case 0 marks the call as real and any other $r8$classId as
 * spam, passing along the action slot and the buttons to disable.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ List f$3;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda11(CallsScreen callsScreen, JSONObject jsonObject, LinearLayout linearLayout, ArrayList arrayList, int i) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
        this.f$1 = jsonObject;
        this.f$2 = linearLayout;
        this.f$3 = arrayList;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.mark(this.f$1, "real", this.f$2, (ArrayList) this.f$3);
                return;
            default:
                this.f$0.mark(this.f$1, "spam", this.f$2, (ArrayList) this.f$3);
                return;
        }
    }
}
