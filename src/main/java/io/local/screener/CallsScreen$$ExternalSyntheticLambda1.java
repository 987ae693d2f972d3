package io.local.screener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Both halves of a list or call request, picked by $r8$classId. f$1 holds the filter asked for, or
 * a call id.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda1 implements MemberApi.Task, MemberApi.Done {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ CallsScreen f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda1(int i, CallsScreen callsScreen, String str) {
        this.$r8$classId = i;
        this.f$0 = callsScreen;
        this.f$1 = str;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        switch (this.$r8$classId) {
            // Case 1 finishes a later page. An answer for a filter no longer chosen is dropped
            // without a redraw.
            case 1: {
                CallsScreen callsScreen = this.f$0;
                callsScreen.loadingMore = false;
                if (this.f$1.equals(callsScreen.show)) {
                    if (problem != null) {
                        callsScreen.more.setEnabled(true);
                        callsScreen.moreProblem.addView(callsScreen.problemView(problem, new CallsScreen$$ExternalSyntheticLambda0(callsScreen, 1)));
                        Screen.reveal(callsScreen.moreProblem);
                        return;
                    }
                    JSONObject body = (JSONObject) obj;
                    callsScreen.add(body.optJSONArray("calls"));
                    callsScreen.nextOffset = body.isNull("next_offset") ? null : Integer.valueOf(body.optInt("next_offset"));
                    callsScreen.drawRows();
                    return;
                }
                return;
            }
            default: {
                CallsScreen callsScreen = this.f$0;
                callsScreen.loading = false;
                // The default case finishes a first-page load. If the filter changed meanwhile, a
                // fresh load replaces this answer.
                if (!this.f$1.equals(callsScreen.show)) {
                    callsScreen.reload();
                    return;
                }
                callsScreen.top.removeAllViews();
                if (problem != null) {
                    callsScreen.top.addView(callsScreen.problemView(problem, new CallsScreen$$ExternalSyntheticLambda0(callsScreen, 0)));
                    return;
                }
                callsScreen.markLoaded();
                JSONObject body = (JSONObject) obj;
                ArrayList<JSONObject> calls = callsScreen.calls;
                calls.clear();
                callsScreen.add(body.optJSONArray("calls"));
                callsScreen.nextOffset = body.isNull("next_offset") ? null : Integer.valueOf(body.optInt("next_offset"));
                callsScreen.drawRows();
                String openId = callsScreen.openId;
                String notice = callsScreen.notice;
                // Nothing to reopen when no call page is pushed over the list.
                if (openId == null || callsScreen.stack.size() <= 1) {
                    return;
                }
                JSONObject open = null;
                for (JSONObject call : calls) {
                    if (openId.equals(Screen.str(call, "id"))) {
                        open = call;
                        break;
                    }
                }
                // A call no longer in the first page leaves its open page as it was.
                if (open != null) {
                    callsScreen.back();
                    callsScreen.openCall(open, notice);
                    return;
                }
                return;
            }
        }
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        switch (this.$r8$classId) {
            case 0: {
                CallsScreen callsScreen = this.f$0;
                // Case 0 fetches the first 50 calls for the filter in f$1.
                return MemberApi.get(callsScreen.activity, "calls?offset=0&limit=50&show=" + this.f$1);
            }
            default: {
                CallsScreen callsScreen = this.f$0;
                String id = this.f$1;
                // Any other id fetches a single call. MemberApi.id is passed the id before it goes
                // into the path.
                MemberApi.id(id);
                return MemberApi.get(callsScreen.activity, "calls/".concat(id));
            }
        }
    }
}
