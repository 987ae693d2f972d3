/*
 * Routes each click on the Account tab and its delete-account pages to one action, chosen by the
 * integer kind fixed at construction. The listener keeps the AccountScreen it was made for. It
 * resets or steps that screen's shared turn-off fields (offCodes, offIndex, offDialed, offAskBack,
 * offAllDone) and then redraws through drawOff, so the same fields drive both these clicks and the
 * AccountRunnable steps that mark a code as dialed. Other kinds hand off to the screen's page
 * stack (push, back, openPassword) or to MainActivity navigation.
 */
package io.local.screener;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class AccountClick implements View.OnClickListener {
    /**
     * The action id. AccountScreen.open passes 0, 1 and 13 to 17, drawOff passes 2 to 6,
     * openPassword passes 7, fillOffFirst passes 8 to 10, and AccountDone passes 12.
     */
    public final int kind;
    public final AccountScreen screen;

    public AccountClick(AccountScreen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        AccountScreen screen = this.screen;
        // kind picks the click action; any id not listed below, including 17, signs out.
        switch (kind) {
            case 0:
                screen.activity.openSettings();
                return;
            case 1:
                {
                    // Start the delete flow from a clean turn-off state.
                    screen.offCodes = null;
                    screen.offBox = null;
                    screen.offIndex = 0;
                    screen.offDialed = false;
                    screen.offAskBack = false;
                    screen.offAllDone = false;
                    MainActivity activity = screen.activity;
                    // The new page goes onto the screen's stack before its content is ready, so
                    // the member sees a spinner or the turn-off page at once.
                    Ui.Page page = Ui.page(activity);
                    LinearLayout layout = screen.column();
                    page.column.addView(layout);
                    screen.push(page.scroll);
                    JSONObject account = screen.account;
                    // With a cached account reply the page is filled at once. Otherwise a GET
                    // account (AccountTask kind 1) runs, and the same layout is handed to
                    // ScreenCallback kind 8 for the reply.
                    if (account != null) {
                        screen.fillOffFirst(layout, account, false);
                    } else {
                        layout.addView(Ui.loading(activity));
                        MemberApi.run(activity, new AccountTask(screen, 1),
                                new ScreenCallback(screen, layout, 8));
                    }
                    return;
                }
            // Skipping a code (6), going on after every code is off (2), and both next buttons on
            // the no-code page (8, 9) all lead to the same password confirmation.
            case 2:
                screen.openPassword();
                return;
            case 3:
                // "Codes again" restarts from the first code with no prompt showing.
                screen.offIndex = 0;
                screen.offAllDone = false;
                screen.offAskBack = false;
                screen.drawOff();
                return;
            case 4:
                screen.offAskBack = false;
                // Yes on the did-it-work prompt moves to the next code, or marks all done after
                // the last one. For example, at index 1 of 2 codes, 1+1 is not below 2, so
                // offAllDone is set. offCodes is non-null here because drawOff only draws this
                // button once fillOffFirst has stored the codes.
                if (screen.offIndex + 1 < screen.offCodes.length()) {
                    screen.offIndex++;
                } else {
                    screen.offAllDone = true;
                }
                screen.drawOff();
                return;
            case 5:
                // "No, try again" drops the prompt, so drawOff shows the same code's dial button
                // again.
                screen.offAskBack = false;
                screen.drawOff();
                return;
            case 6:
                screen.openPassword();
                return;
            case 7:
                {
                    screen.back();
                    return;
                }
            case 8:
                screen.openPassword();
                return;
            case 9:
                screen.openPassword();
                return;
            case 10:
                {
                    screen.back();
                    return;
                }
            case 11:
                {
                    screen.back();
                    return;
                }
            case 12:
                {
                    MainActivity activity = screen.activity;
                    // After a finished deletion, flag it on the activity, clear the cached portal
                    // data, return to the first tab, and report the event on a separate thread
                    // named "deleted" so it does not run on the UI thread.
                    activity.justDeleted = true;
                    activity.clearPortalData();
                    activity.selectTab(0);
                    activity.show();
                    Context applicationContext = activity.getApplicationContext();
                    new Thread(new ReportAlertRunnable(activity, applicationContext, 1), "deleted")
                            .start();
                    return;
                }
            case 13:
                screen.activity.openSetup(SetupScreen.WALK);
                return;
            case 14:
                screen.activity.openCheckup();
                return;
            case 15:
                {
                    MainActivity activity = screen.activity;
                    activity.openPortalPage(AppContent.privacyUrl(activity));
                    return;
                }
            case 16:
                {
                    MainActivity activity = screen.activity;
                    // Prefers the terms link from the app config. When that is null, it falls back
                    // to Rules.PORTAL followed by "/terms".
                    String terms = AppConfig.link(AppConfig.get(activity), "terms");
                    activity.openPortalPage(terms == null
                            ? Helpers.concatParts(new StringBuilder(), Rules.PORTAL,
                            "/terms")
                            : terms);
                    return;
                }
            default:
                screen.activity.askSignOut();
                return;
        }
    }
}
