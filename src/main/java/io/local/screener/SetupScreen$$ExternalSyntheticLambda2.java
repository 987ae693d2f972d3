package io.local.screener;

import org.json.JSONObject;

public final /* synthetic */ class SetupScreen$$ExternalSyntheticLambda2 implements MemberApi.Task, MemberApi.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SetupScreen f$0;

    public /* synthetic */ SetupScreen$$ExternalSyntheticLambda2(SetupScreen setupScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = setupScreen;
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        switch (this.$r8$classId) {
            case 0:
                return MemberApi.get(this.f$0.a, "setup");
            default:
                return MemberApi.get(this.f$0.a, "setup");
        }
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        // Case 1 finishes a full load. Any other id finishes a poll.
        switch (this.$r8$classId) {
            case 1:
                SetupScreen setupScreen = this.f$0;
                setupScreen.loading = false;
                if (problem != null) {
                    setupScreen.problem = problem;
                } else {
                    setupScreen.problem = null;
                    setupScreen.take((JSONObject) obj);
                    setupScreen.markLoaded();
                }
                setupScreen.draw();
                setupScreen.schedulePoll();
                setupScreen.autoTest();
                return;
            default:
                SetupScreen setupScreen2 = this.f$0;
                // A poll result is dropped while a request is out, so it cannot overwrite that
                // request's newer state.
                if (problem == null && !setupScreen2.working) {
                    setupScreen2.take((JSONObject) obj);
                    setupScreen2.draw();
                }
                setupScreen2.schedulePoll();
                return;
        }
    }
}
