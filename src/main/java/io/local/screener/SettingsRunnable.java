/*
 * Carries out one of a few fixed settings-screen actions: kind 0 reloads settings from the server,
 * and every other kind smoothly scrolls the page back to the top.
 */
package io.local.screener;


/**
 * The action to run is chosen by kind, fixed at construction.
 */
public final class SettingsRunnable implements Runnable {
    public final int kind;
    public final SettingsScreen screen;

    public SettingsRunnable(SettingsScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        int i = this.kind;
        SettingsScreen settingsScreen = this.screen;
        switch (i) {
            case 0:
                // The loading flag stops a second request from starting while one is in flight,
                // and drawTop shows the spinner only while nothing has been loaded yet.
                if (!settingsScreen.loading) {
                    settingsScreen.loading = true;
                    settingsScreen.drawTop();
                    MemberApi.run(settingsScreen.a, new SettingsLoadTask(settingsScreen),
                            new SettingsLoadTask(settingsScreen));
                }
                return;
            case 1:
                settingsScreen.page.scroll.smoothScrollTo(0, 0);
                return;
            default:
                settingsScreen.page.scroll.smoothScrollTo(0, 0);
                return;
        }
    }
}
