/*
 * Runs one of several MainActivity actions chosen by kind. These include starting the permissions
 * walk, redrawing through show, reselecting the current tab, opening the system requests for a
 * battery-optimisation exemption or the call-screening role, reporting through Checker, and
 * redrawing for a language change. Several kinds first check isDestroyed or resumed and return
 * early, so a late run after the activity has gone away does nothing. Kinds 4 and 5 do not redraw
 * themselves; they post another instance of this class to the UI thread.
 */
package io.local.screener;

import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // These are the same three steps, in the same order, as the finish-setup buttons on
            // the checkup screen.
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.permissionsOnly = true;
                Lang.startWalk(mainActivity);
                mainActivity.goOn();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                if (mainActivity2.isDestroyed()) {
                    return;
                }
                // justDeleted is cleared before show runs.
                mainActivity2.justDeleted = false;
                mainActivity2.show();
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.selectTab(mainActivity3.tab);
                return;
            case 3:
                this.activity.show();
                return;
            case 4:
                MainActivity mainActivity4 = this.activity;
                mainActivity4.getClass();
                // Kind 4 only hands off to kind 7 on the UI thread, where every check is made.
                mainActivity4.runOnUiThread(new MainActivityRunnable(mainActivity4, 7));
                return;
            case 5:
                MainActivity mainActivity5 = this.activity;
                Checker.reportAndAlert(mainActivity5.getApplicationContext());
                // Once the "ended" preference is true, the report still runs but no redraw
                // follows.
                if (Lang.p(mainActivity5).getBoolean("ended", false)) {
                    return;
                }
                mainActivity5.runOnUiThread(new MainActivityRunnable(mainActivity5, 9));
                return;
            case 6:
                MainActivity mainActivity6 = this.activity;
                mainActivity6.getClass();
                try {
                    mainActivity6.startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + mainActivity6.getPackageName())), 3);
                    return;
                } catch (RuntimeException unused) {
                    mainActivity6.toast(mainActivity6.getString(R.string.couldnt_ask));
                    // If the settings screen cannot be opened, the user gets a toast and next()
                    // moves the flow on.
                    mainActivity6.next();
                    return;
                }
            case 7:
                MainActivity mainActivity7 = this.activity;
                // Kind 7 redraws only when nothing is in the way: the activity is alive and
                // resumed, with no overlay and not on the web view.
                if (mainActivity7.isDestroyed() || !mainActivity7.resumed || mainActivity7.overlay != null || mainActivity7.onWeb) {
                    return;
                }
                // With tabs on and a tab other than 0 selected, nothing is redrawn.
                if (!mainActivity7.tabsOn || mainActivity7.tab == 0) {
                    // It also waits while the user is typing, a link token is pending, codes are
                    // being fetched, a dialog is showing, or the attached code field holds text;
                    // for example, "12" typed there makes it return without calling show.
                    if (mainActivity7.typing || mainActivity7.linkToken != null || mainActivity7.gettingCodes) {
                        return;
                    }
                    Dialog dialog = mainActivity7.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    View view = mainActivity7.codeField;
                    if (view != null && view.isAttachedToWindow() && mainActivity7.codeField.length() > 0) {
                        return;
                    }
                    mainActivity7.show();
                    return;
                }
                return;
            case 8:
                MainActivity mainActivity8 = this.activity;
                mainActivity8.getClass();
                try {
                    mainActivity8.startActivityForResult(mainActivity8.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1);
                    return;
                } catch (RuntimeException unused2) {
                    mainActivity8.toast(mainActivity8.getString(R.string.couldnt_ask));
                    // As with the battery request, a failure to open the role request ends in a
                    // toast and next().
                    mainActivity8.next();
                    return;
                }
            case 9:
                MainActivity mainActivity9 = this.activity;
                if (mainActivity9.isDestroyed()) {
                    return;
                }
                mainActivity9.show();
                return;
            // Every kind not listed above lands here and redraws for the language only while the
            // activity is live and resumed.
            default:
                MainActivity mainActivity10 = this.activity;
                if (mainActivity10.isDestroyed() || !mainActivity10.resumed) {
                    return;
                }
                mainActivity10.redrawForLanguage();
                return;
        }
    }
}
