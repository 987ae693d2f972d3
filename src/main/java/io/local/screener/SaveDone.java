/*
 * Completion callbacks chosen by kind. Kind 0 finishes a SetupScreen request and any other kind
 * finishes a SettingsScreen save, both through done. onSuccess instead stores flag as a boolean
 * preference when a Google Play services task succeeds. owner is the screen or a Context, and what
 * flag means depends on the branch.
 */
package io.local.screener;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

public final class SaveDone implements MemberApi.Done, OnSuccessListener {
    public final int kind;
    public final Object owner;
    public final boolean flag;

    public SaveDone(Object owner, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        int i = this.kind;
        boolean flag = this.flag;
        Object owner = this.owner;
        JSONObject jSONObject = (JSONObject) obj;
        switch (i) {
            case 0:
                // Same as SetupScreen.send's completion, with flag in the role of its test
                // argument. When flag is set, a problem is not shown, the message banner is
                // cleared, the scroll to top is skipped and autoTest is not called again.
                SetupScreen setupScreen = (SetupScreen) owner;
                setupScreen.working = false;
                if (problem != null) {
                    if (!flag) {
                        setupScreen.problem = problem;
                    }
                } else {
                    setupScreen.take(jSONObject);
                    setupScreen.notice = !flag ? Screen.str(jSONObject, "message") : null;
                    setupScreen.markLoaded();
                }
                setupScreen.draw();
                // Polling is rescheduled after every outcome, so a failed request does not stop
                // the waiting-test poll.
                setupScreen.schedulePoll();
                if (!flag) {
                    setupScreen.page.scroll.post(new SetupRunnable(setupScreen, 2));
                }
                if (problem == null && !flag) {
                    setupScreen.autoTest();
                    return;
                }
                return;
            default:
                SettingsScreen settingsScreen = (SettingsScreen) owner;
                settingsScreen.saving = false;
                if (problem == null) {
                    settingsScreen.notice = Screen.str(jSONObject, "message");
                    // A response with a settings object replaces the local state from the server.
                    // Without one, the draft is copied and becomes the saved state.
                    if (jSONObject.optJSONObject("settings") != null) {
                        settingsScreen.take(jSONObject);
                    } else {
                        settingsScreen.saved = SettingsScreen.copy(settingsScreen.draft);
                    }
                    settingsScreen.markLoaded();
                    settingsScreen.drawAll();
                    settingsScreen.page.scroll.post(new SettingsRunnable(settingsScreen, 2));
                    // When flag is set, a successful save also starts a thread named language that
                    // runs ReportAlertRunnable kind 0 with the activity and its application
                    // context.
                    if (flag) {
                        MainActivity mainActivity = settingsScreen.a;
                        Context applicationContext = mainActivity.getApplicationContext();
                        new Thread(new ReportAlertRunnable(mainActivity, applicationContext, 0), "language").start();
                        return;
                    }
                    return;
                }
                // On failure the draft is left untouched; only the problem, the bar and the top
                // area are redrawn, and the scroll is posted with SettingsRunnable kind 1.
                settingsScreen.problem = problem;
                settingsScreen.updateBar();
                settingsScreen.drawTop();
                settingsScreen.page.scroll.post(new SettingsRunnable(settingsScreen, 1));
                return;
        }
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        // owner must be a Context here. flag is written under proxy_retention, and apply saves it
        // in the background.
        SharedPreferences preference = Ui.getPreference((Context) this.owner);
        boolean flag = this.flag;
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean("proxy_retention", flag);
        edit.apply();
    }
}
