package io.local.screener;

import android.view.View;

import java.util.List;

public final /* synthetic */ class SetupScreen$$ExternalSyntheticLambda13 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SetupScreen f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ SetupScreen$$ExternalSyntheticLambda13(SetupScreen setupScreen, String str, int i) {
        this.$r8$classId = i;
        this.f$0 = setupScreen;
        this.f$1 = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Cases 0 and 1 copy the captured number. Any other id confirms a dialed code.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.a.copy(this.f$1);
                break;
            case 1:
                this.f$0.a.copy(this.f$1);
                break;
            default:
                SetupScreen setupScreen = this.f$0;
                MainActivity mainActivity = setupScreen.a;
                Rules.Forwarding forwarding = Lang.forwarding(mainActivity);
                int i = Lang.p(mainActivity).getInt("forwardDone", 0);
                if (forwarding != null) {
                    List steps = (List) forwarding.steps;
                    // Local forwarding progress moves only when the next undone local step has
                    // this code.
                    if (i < steps.size() && ((Rules.ForwardStep) steps.get(i)).code.equals(this.f$1)) {
                        Lang.markForwardDone(mainActivity);
                    }
                }
                setupScreen.askBack = false;
                // Past the last code, the wizard shows the done heading.
                if (setupScreen.codeIndex + 1 < setupScreen.codes().length()) {
                    setupScreen.codeIndex++;
                } else {
                    setupScreen.codesDone = true;
                }
                setupScreen.draw();
                break;
        }
    }
}
