package io.local.screener;

import org.json.JSONObject;

/**
 * Classes 0 and 1 post to calls/correct and the rest to calls/name. The done side reopens the call
 * with the outcome.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda7 implements MemberApi.Task, MemberApi.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;
    public final /* synthetic */ JSONObject f$1;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda7(CallsScreen callsScreen, JSONObject jsonObject, int i) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
        this.f$1 = jsonObject;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        JSONObject answer = (JSONObject) obj;
        CallsScreen callsScreen = this.f$0;
        JSONObject call = this.f$1;
        if (problem != null) {
            // A failure reopens the call with the error as its notice and leaves the list as it
            // was.
            callsScreen.openCall(call, problem.getMessage());
            return;
        }
        // The answer goes to the undo bar before the page is rebuilt. The list then refreshes to
        // match.
        UndoBar.offer(answer);
        callsScreen.undo.refresh();
        callsScreen.openCall(call, Screen.str(answer, "message"));
        callsScreen.reload();
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        switch (this.$r8$classId) {
            case 0:
                return MemberApi.post(this.f$0.activity, "calls/correct", this.f$1);
            case 1:
                return MemberApi.post(this.f$0.activity, "calls/correct", this.f$1);
            default:
                return MemberApi.post(this.f$0.activity, "calls/name", this.f$1);
        }
    }
}
