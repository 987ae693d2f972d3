/*
 * Turns a dialog button press into one activity action chosen by kind. Most actions clear an
 * activity field or stored setting, then advance the flow with next() or redraw with show(). The
 * fields written here are linkToken, pasted, gettingCodes and dialog, and each case sets them
 * before calling next, show or openSetup. Some kinds have identical bodies: 1 and 13, 14 and 20,
 * 8, 9 and 18, 11 and 16, and 0, 19 and default.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.content.DialogInterface;

// kind selects which dialog button action this listener performs.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; values 0 and 19 act exactly like default.
     */
    public final int kind;
    public final MainActivity owner;

    /**
     * kind must match a case in onClick; any value not listed falls to default, which only calls
     * next().
     */
    public DialogClickListener(MainActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.owner;
                activity.next();
                return;
            }
            case 1: {
                MainActivity activity = this.owner;
                // linkToken is cleared before next(), so the next step runs without the pending
                // link.
                activity.linkToken = null;
                activity.next();
                return;
            }
            case 2: {
                MainActivity activity = this.owner;
                // gettingCodes is reset and the walk ended before show() redraws the activity.
                activity.gettingCodes = false;
                Lang.endWalk(activity);
                activity.show();
                return;
            }
            case 3: {
                MainActivity activity = this.owner;
                // Records forwarding as done and logs a forward_on usage event before advancing.
                Lang.markForwardDone(activity);
                Usage.action(activity, "forward_on");
                activity.next();
                return;
            }
            case 4: {
                MainActivity activity = this.owner;
                Lang.saveDialPending(activity, false);
                // Starts a walk only when none is running, so an active walk is not restarted.
                if (!Lang.walking(activity)) {
                    Lang.startWalk(activity);
                }
                activity.next();
                return;
            }
            case 5: {
                MainActivity activity = this.owner;
                Lang.saveDialPending(activity, false);
                Lang.endWalk(activity);
                activity.show();
                // After the walk ends, if forwarding data is stored, a follow-up dialog shows its
                // number formatted by prettyPhone. With none stored, nothing more is shown.
                Rules.Forwarding forwarding = Lang.forwarding(activity);
                if (forwarding != null) {
                    activity.showDialog(new AlertDialog.Builder(activity).setTitle(R.string.ask_company_title).setMessage(activity.getString(R.string.phone_company, Rules.prettyPhone((String) forwarding.number))).setPositiveButton(R.string.ok, null));
                    return;
                }
                return;
            }
            case 6: {
                MainActivity activity = this.owner;
                // Drops the activity's reference to the dismissed dialog before setup opens on the
                // TEST screen.
                activity.dialog = null;
                activity.openSetup(SetupScreen.TEST);
                return;
            }
            case 7: {
                MainActivity activity = this.owner;
                Lang.endWalk(activity);
                activity.show();
                activity.openSetup(SetupScreen.TEST);
                return;
            }
            case 8: {
                MainActivity activity = this.owner;
                Lang.endWalk(activity);
                activity.show();
                return;
            }
            case 9: {
                MainActivity activity = this.owner;
                Lang.endWalk(activity);
                activity.show();
                return;
            }
            case 10: {
                MainActivity activity = this.owner;
                // Clears stored settings and portal data. If redrawForLanguage returns false, the
                // activity selects tab 0 and calls show(); if it returns true, nothing more
                // happens here.
                Lang.clear(activity);
                activity.clearPortalData();
                activity.dialog = null;
                if (!activity.redrawForLanguage()) {
                    activity.selectTab(0);
                    activity.show();
                    return;
                }
                return;
            }
            case 11: {
                MainActivity activity = this.owner;
                activity.dialog = null;
                return;
            }
            case 12: {
                MainActivity activity = this.owner;
                activity.dialog = null;
                // Opens the privacy page on the portal base after dropping the dialog reference.
                activity.openPortalPage(Rules.PORTAL + "/privacy");
                return;
            }
            case 13: {
                MainActivity activity = this.owner;
                activity.linkToken = null;
                activity.next();
                return;
            }
            case 14: {
                MainActivity activity = this.owner;
                activity.pasted = null;
                activity.next();
                return;
            }
            case 15: {
                MainActivity activity = this.owner;
                activity.dialog = null;
                // commit() writes synchronously, so offCodes is already gone when show() runs.
                Lang.p(activity).edit().remove("offCodes").commit();
                activity.show();
                return;
            }
            case 16: {
                MainActivity activity = this.owner;
                activity.dialog = null;
                return;
            }
            case 17: {
                MainActivity activity = this.owner;
                activity.dialog = null;
                // Drops the dialog reference, then restarts code fetching through getCodes().
                activity.getCodes();
                return;
            }
            case 18: {
                MainActivity activity = this.owner;
                Lang.endWalk(activity);
                activity.show();
                return;
            }
            case 19: {
                MainActivity activity = this.owner;
                activity.next();
                return;
            }
            case 20: {
                MainActivity activity = this.owner;
                activity.pasted = null;
                activity.next();
                return;
            }
            default: {
                // Any kind not matched above just advances the flow.
                MainActivity activity = this.owner;
                activity.next();
                return;
            }
        }
    }
}
