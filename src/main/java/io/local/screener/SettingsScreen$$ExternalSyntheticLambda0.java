package io.local.screener;

import org.json.JSONObject;

/**
 * Used as both task and completion: the task fetches "settings" and the completion applies the
 * reply.
 */
public final /* synthetic */ class SettingsScreen$$ExternalSyntheticLambda0 implements MemberApi.Task, MemberApi.Done {
    public final /* synthetic */ SettingsScreen f$0;

    public /* synthetic */ SettingsScreen$$ExternalSyntheticLambda0(SettingsScreen settingsScreen) {
        this.f$0 = settingsScreen;
    }

    @Override
    public final Object run() throws MemberApi.Problem {
        return MemberApi.get(this.f$0.a, "settings");
    }

    @Override
    public final void done(Object value, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) value;
        SettingsScreen screen = this.f$0;
        // loading is cleared first whether the fetch failed or succeeded.
        screen.loading = false;
        if (problem != null) {
            // On failure draft is kept and only the top area is redrawn. On success saved and
            // draft are replaced from the reply.
            screen.problem = problem;
            screen.drawTop();
        } else {
            screen.problem = null;
            screen.take(result);
            screen.markLoaded();
            screen.drawAll();
        }
    }
}
