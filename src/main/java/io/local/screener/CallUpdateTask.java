/*
 * Posts a request for a call, then shows the answer on the calls screen: one instance built with
 * the request body acts as the task, and another built with the call acts as the completion.
 */
package io.local.screener;

import org.json.JSONObject;

public final class CallUpdateTask implements MemberApi.Task, MemberApi.Done {
    public final int kind;
    public final CallsScreen screen;
    public final JSONObject bodyOrCall;

    public CallUpdateTask(CallsScreen screen, JSONObject bodyOrCall, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.bodyOrCall = bodyOrCall;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        JSONObject answer = (JSONObject) obj;
        CallsScreen callsScreen = this.screen;
        JSONObject call = this.bodyOrCall;
        // A failure reopens the call with the problem's message as its notice and skips the
        // reload.
        if (problem != null) {
            callsScreen.openCall(call, problem.getMessage());
            return;
        }
        UndoBar.offer(answer);
        callsScreen.undo.refresh();
        callsScreen.openCall(call, Screen.str(answer, "message"));
        callsScreen.reload();
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        // Kinds 0 and 1 both post to calls/correct; any other kind posts to calls/name.
        switch (this.kind) {
            case 0:
                return MemberApi.post(this.screen.activity, "calls/correct", this.bodyOrCall);
            case 1:
                return MemberApi.post(this.screen.activity, "calls/correct", this.bodyOrCall);
            default:
                return MemberApi.post(this.screen.activity, "calls/name", this.bodyOrCall);
        }
    }
}
