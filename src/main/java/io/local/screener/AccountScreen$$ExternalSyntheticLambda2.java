package io.local.screener;

import org.json.JSONObject;

public final class AccountScreen$$ExternalSyntheticLambda2 implements MemberApi.Task, MemberApi.Done {
    public final int $r8$classId;
    public final AccountScreen f$0;

    public AccountScreen$$ExternalSyntheticLambda2(AccountScreen screen, int classId) {
        $r8$classId = classId;
        f$0 = screen;
    }

    @Override
    public void done(Object o, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) o;
        AccountScreen screen = f$0;
        // loading is cleared on both paths so a retry or the next open can fetch again.
        screen.loading = false;
        if (problem != null) {
            screen.details.removeAllViews();
            // Replaces the account card with the problem view; its retry starts a new fetch.
            screen.details.addView(screen.problemView(problem, new AccountScreen$$ExternalSyntheticLambda24(screen, 2)));
        } else {
            // Marked loaded before drawing, so stale() sees fresh data.
            screen.markLoaded();
            screen.account = result;
            screen.draw(result);
        }
    }

    @Override
    public Object run() throws MemberApi.Problem {
        switch ($r8$classId) {
            case 0:
                return MemberApi.get(f$0.activity, "account");
            case 1:
                return MemberApi.get(f$0.activity, "account");
            default:
                {
                    Screen screen = f$0;
                    JSONObject body = new JSONObject();
                    // Asks the server to text a code, with an empty body.
                    return MemberApi.call(screen.activity, "POST", "account/delete/code", body);
                }
        }
    }
}
