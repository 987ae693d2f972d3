/*
 * Fetches the "settings" resource on a worker thread in run() and applies the result to the screen
 * in done(), which clears loading first so a later reload can start.
 */
package io.local.screener;

import org.json.JSONObject;

public final class SettingsLoadTask implements MemberApi.Task, MemberApi.Done {
    public final SettingsScreen screen;

    public SettingsLoadTask(SettingsScreen screen) {
        this.screen = screen;
    }

    @Override
    public final Object run() throws MemberApi.Problem {
        return MemberApi.get(this.screen.a, "settings");
    }

    @Override
    public final void done(Object value, MemberApi.Problem problem) {
        JSONObject result = (JSONObject) value;
        SettingsScreen screen = this.screen;
        screen.loading = false;
        // On failure only the top area is redrawn, so cards built from an earlier load stay on
        // screen.
        if (problem != null) {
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
