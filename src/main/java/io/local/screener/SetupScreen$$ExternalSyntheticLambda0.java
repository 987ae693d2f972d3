package io.local.screener;

import android.widget.ScrollView;

public final /* synthetic */ class SetupScreen$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SetupScreen f$0;

    public /* synthetic */ SetupScreen$$ExternalSyntheticLambda0(SetupScreen setupScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = setupScreen;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each instance runs one of these actions, chosen by the id given to the constructor.
        switch (this.$r8$classId) {
            case 0:
                this.f$0.load(true);
                break;
            case 1:
                SetupScreen setupScreen = this.f$0;
                if (!setupScreen.open || setupScreen.working || setupScreen.loading) {
                    setupScreen.schedulePoll();
                    return;
                } else {
                    MemberApi.run(setupScreen.a, new SetupScreen$$ExternalSyntheticLambda2(setupScreen, 2), new SetupScreen$$ExternalSyntheticLambda2(setupScreen, 3));
                    return;
                }
            case 2:
                ((ScrollView) this.f$0.page.scroll).smoothScrollTo(0, 0);
                break;
            case 3:
                SetupScreen setupScreen2 = this.f$0;
                // Records the dial, then asks did-it-work after 2500 ms (2.5 seconds) if the
                // screen is still open.
                Usage.action(setupScreen2.a, "forward_on");
                setupScreen2.dialed = true;
                setupScreen2.root.postDelayed(new SetupScreen$$ExternalSyntheticLambda0(setupScreen2, 4), 2500L);
                break;
            case 4:
                SetupScreen setupScreen3 = this.f$0;
                // If open() already turned dialed into askBack, this does nothing.
                if (setupScreen3.dialed && setupScreen3.open) {
                    setupScreen3.dialed = false;
                    setupScreen3.askBack = true;
                    setupScreen3.draw();
                    return;
                }
                return;
            default:
                this.f$0.load(true);
                break;
        }
    }
}
