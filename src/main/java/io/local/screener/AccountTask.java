/*
 * Sends the Account screen's requests and applies the replies to the screen. run picks the request
 * by kind: 0 and 1 both GET account, and any other kind POSTs an empty JSON body to
 * account/delete/code. done ignores kind. It clears loading, then either shows a problem view with
 * a retry (AccountRunnable kind 2) or marks the data loaded, stores the reply and draws it.
 */
package io.local.screener;

import org.json.JSONObject;

public final class AccountTask implements MemberApi.Task, MemberApi.Done {
    public final int kind;
    public final AccountScreen screen;

    public AccountTask(AccountScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public void done(Object o, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) o;
        AccountScreen screen = this.screen;
        screen.loading = false;
        if (problem != null) {
            screen.details.removeAllViews();
            screen.details.addView(screen.problemView(problem, new AccountRunnable(screen, 2)));
        } else {
            screen.markLoaded();
            screen.account = result;
            screen.draw(result);
        }
    }

    @Override
    public Object run() throws MemberApi.Problem {
        switch (kind) {
            case 0:
                return MemberApi.get(screen.activity, "account");
            case 1:
                return MemberApi.get(screen.activity, "account");
            default:
                {
                    Screen screen = this.screen;
                    JSONObject body = new JSONObject();
                    return MemberApi.call(screen.activity, "POST", "account/delete/code", body);
                }
        }
    }
}
