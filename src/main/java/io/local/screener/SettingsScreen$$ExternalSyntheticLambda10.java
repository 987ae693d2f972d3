package io.local.screener;

import android.widget.ScrollView;

/**
 * The action to run is chosen by $r8$classId, fixed at construction.
 */
public final /* synthetic */ class SettingsScreen$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ SettingsScreen f$0;

    public /* synthetic */ SettingsScreen$$ExternalSyntheticLambda10(SettingsScreen settingsScreen, int i) {
        this.$r8$classId = i;
        this.f$0 = settingsScreen;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        SettingsScreen settingsScreen = this.f$0;
        switch (i) {
            // Retries the load unless one is already running. The same object is passed as both
            // task and completion.
            case 0:
                if (!settingsScreen.loading) {
                    settingsScreen.loading = true;
                    settingsScreen.drawTop();
                    MemberApi.run(settingsScreen.a, new SettingsScreen$$ExternalSyntheticLambda0(settingsScreen),
                            new SettingsScreen$$ExternalSyntheticLambda0(settingsScreen));
                }
                return;
            // 1 and any other value scroll the page back to the top.
            case 1:
                ((ScrollView) settingsScreen.page.scroll).smoothScrollTo(0, 0);
                return;
            default:
                ((ScrollView) settingsScreen.page.scroll).smoothScrollTo(0, 0);
                return;
        }
    }
}
