/*
 * Task and completion pair for reading the setup state. run sends a GET for setup whatever the
 * kind. done either finishes a full load (kind 1) or finishes a poll round (any other kind).
 */
package io.local.screener;

import org.json.JSONObject;

public final class SetupTask implements MemberApi.Task, MemberApi.Done {
    public final int kind;
    public final SetupScreen screen;

    public SetupTask(SetupScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        switch (this.kind) {
            case 0:
                return MemberApi.get(this.screen.a, "setup");
            default:
                return MemberApi.get(this.screen.a, "setup");
        }
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        switch (this.kind) {
            // Mirrors the completion in SetupScreen.load: it clears loading and records or clears
            // the problem, then redraws, reschedules polling and may start the automatic test.
            case 1:
                SetupScreen setupScreen = this.screen;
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
                SetupScreen setupScreen2 = this.screen;
                // Poll results are dropped on a problem or while a send is in flight, so a poll
                // cannot overwrite the state a pending step will return. Errors are not shown, and
                // polling is rescheduled either way.
                if (problem == null && !setupScreen2.working) {
                    setupScreen2.take((JSONObject) obj);
                    setupScreen2.draw();
                }
                setupScreen2.schedulePoll();
                return;
        }
    }
}
