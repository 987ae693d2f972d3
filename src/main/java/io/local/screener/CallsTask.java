/*
 * Carries the request and the completion for the calls list: kind 0 loads the first page and
 * replaces the held calls, while kind 1 completes a further page and appends it. Each completion
 * drops or redoes an answer whose filterOrId no longer matches the screen's show filter.
 */
package io.local.screener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Both halves of a list or call request, picked by kind. filterOrId holds the filter asked for, or
 * a call id.
 */
public final class CallsTask implements MemberApi.Task, MemberApi.Done {
    public final int kind;
    public final CallsScreen screen;
    public final String filterOrId;

    public CallsTask(int kind, CallsScreen screen, String filterOrId) {
        this.kind = kind;
        this.screen = screen;
        this.filterOrId = filterOrId;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        switch (this.kind) {
            case 1: {
                CallsScreen callsScreen = this.screen;
                // loadingMore is cleared before the filter check, so a later loadMore can start
                // even when this answer is dropped.
                callsScreen.loadingMore = false;
                if (this.filterOrId.equals(callsScreen.show)) {
                    if (problem != null) {
                        // The error goes into moreProblem with a CallsRunnable as retry, the rows
                        // already shown stay, and the button is enabled again.
                        callsScreen.more.setEnabled(true);
                        callsScreen.moreProblem.addView(callsScreen.problemView(problem, new CallsRunnable(callsScreen, 1)));
                        Screen.reveal(callsScreen.moreProblem);
                        return;
                    }
                    JSONObject body = (JSONObject) obj;
                    callsScreen.add(body.optJSONArray("calls"));
                    // A null next_offset leaves nextOffset null, so drawRows adds no show more
                    // button.
                    callsScreen.nextOffset = body.isNull("next_offset") ? null : Integer.valueOf(body.optInt("next_offset"));
                    callsScreen.drawRows();
                    return;
                }
                return;
            }
            default: {
                CallsScreen callsScreen = this.screen;
                callsScreen.loading = false;
                // Unlike the further-page answer, a stale first page triggers a fresh reload for
                // the filter now chosen.
                if (!this.filterOrId.equals(callsScreen.show)) {
                    callsScreen.reload();
                    return;
                }
                callsScreen.top.removeAllViews();
                if (problem != null) {
                    callsScreen.top.addView(callsScreen.problemView(problem, new CallsRunnable(callsScreen, 0)));
                    return;
                }
                callsScreen.markLoaded();
                JSONObject body = (JSONObject) obj;
                ArrayList<JSONObject> calls = callsScreen.calls;
                calls.clear();
                callsScreen.add(body.optJSONArray("calls"));
                callsScreen.nextOffset = body.isNull("next_offset") ? null : Integer.valueOf(body.optInt("next_offset"));
                callsScreen.drawRows();
                // openId and notice are read before back() and openCall, so the rebuilt page gets
                // the notice it showed before.
                String openId = callsScreen.openId;
                String notice = callsScreen.notice;
                // With one page or fewer on the stack only the list is showing, so no call page
                // needs rebuilding.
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
                // If the open call is not in the fresh first page, its page stays as it was.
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
        switch (this.kind) {
            case 0: {
                CallsScreen callsScreen = this.screen;
                // Case 0 fetches the first 50 calls for the filter in filterOrId.
                return MemberApi.get(callsScreen.activity, "calls?offset=0&limit=50&show=" + this.filterOrId);
            }
            // Other kinds get one call at calls/<id>.
            default: {
                CallsScreen callsScreen = this.screen;
                String id = this.filterOrId;
                MemberApi.id(id);
                return MemberApi.get(callsScreen.activity, "calls/".concat(id));
            }
        }
    }
}
