/*
 * A click listener bound to one MainActivity that maps an integer kind to one action. The actions
 * are: opening the update URL in-app or in an external app, opening setup with argument 2 or 3,
 * starting the walk-through, opening the portal or privacy page, clearing stored data, reloading
 * or closing the web view, confirming code hiding, signing out, and removing the "handoff"
 * preference. All work is done through the activity and Lang, and the listener holds no state
 * besides its two final fields.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Each kind picks one MainActivity action, and every id above 12 falls to the default branch.
 */
public final class MainActivityClick implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityClick(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Kind 0 opens the update URL inside the app, while kind 1 hands the same URL to
                // another app through an ACTION_VIEW intent.
                mainActivity.openPage(Lang.updateUrl(mainActivity));
                return;
            case 1: {
                // Calling getClass on the activity throws NullPointerException at once if it is
                // null, before any action starts.
                mainActivity.getClass();
                try {
                    mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Lang.updateUrl(mainActivity))));
                    return;
                } catch (RuntimeException noBrowser) {
                    mainActivity.toast(mainActivity.getString(R.string.update_no_browser));
                    return;
                }
            }
            case 2: {
                mainActivity.openSetup(2);
                return;
            }
            case 3: {
                mainActivity.getClass();
                Lang.startWalk(mainActivity);
                mainActivity.goOn();
                return;
            }
            case 4: {
                mainActivity.openSetup(3);
                return;
            }
            case 5: {
                mainActivity.getClass();
                // Kinds 5 and 9 both open the portal's /portal page.
                mainActivity.openPage(Rules.PORTAL + "/portal");
                return;
            }
            case 6: {
                mainActivity.getClass();
                Lang.clear(mainActivity);
                // Stored Lang data and portal data are cleared before show, so the redraw starts
                // from the emptied state.
                mainActivity.clearPortalData();
                mainActivity.show();
                return;
            }
            case 7: {
                String lastWebUrl = mainActivity.lastWebUrl;
                // A reload needs both a recorded last URL and a portal. If either is missing, the
                // web view is closed instead.
                if (lastWebUrl == null || mainActivity.portal == null) {
                    mainActivity.closeWeb();
                    return;
                } else {
                    mainActivity.load(lastWebUrl);
                    return;
                }
            }
            case 8: {
                mainActivity.getClass();
                // Nothing is hidden on this click. The confirm button is DialogClickListener kind
                // 15 and cancel is kind 16.
                mainActivity.showDialog(new AlertDialog.Builder(mainActivity).setMessage(R.string.home_off_hide_question).setPositiveButton(R.string.yes_hide_codes, new DialogClickListener(mainActivity, 15)).setNegativeButton(R.string.cancel, new DialogClickListener(mainActivity, 16)));
                return;
            }
            case 9: {
                mainActivity.getClass();
                mainActivity.openPage(Rules.PORTAL + "/portal");
                return;
            }
            case 10: {
                mainActivity.askSignOut();
                return;
            }
            case 11: {
                mainActivity.getClass();
                // The URL comes from the config or the portal fallback via AppContent.privacyUrl,
                // and it goes through openPortalPage rather than openPage.
                mainActivity.openPortalPage(AppContent.privacyUrl(mainActivity));
                return;
            }
            case 12: {
                mainActivity.getClass();
                // commit writes synchronously, so the removal is stored before the following steps
                // run.
                Lang.p(mainActivity).edit().remove("handoff").commit();
                Lang.startWalk(mainActivity);
                mainActivity.show();
                // Kind 12 also starts the walk-through and continues with goOn after the redraw.
                // The default branch only removes the key and redraws.
                mainActivity.goOn();
                return;
            }
            default: {
                mainActivity.getClass();
                Lang.p(mainActivity).edit().remove("handoff").commit();
                mainActivity.show();
                return;
            }
        }
    }
}
