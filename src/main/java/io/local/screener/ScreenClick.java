package io.local.screener;

import android.view.View;

/** The click handlers of Screen's links: kind 0 leaves the overlay through
 *  askBeforeLeaving, 1 opens the portal's forgot-password page, any other
 *  calls openSetup(3).
 */
public final class ScreenClick implements View.OnClickListener {
    private final int kind;
    private final Screen owner;

    public ScreenClick(Screen owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Kind 0 is the overlay's back link from listPage; kind 1 is the reset link under
        // signInView's password form.
        switch (kind) {
            case 0: {
                MainActivity activity = owner.activity;
                activity.askBeforeLeaving(new MainActivityRunnable(activity, 2));
                break;
            }
            case 1: // The portal's forgot-password page.
                owner.activity.openPage(Rules.PORTAL + "/forgot");
                break;
            default:
                owner.activity.openSetup(3);
                break;
        }
    }
}
