/*
 * Cancel-button handler that sets the dialog field of the activity held by one of three screen
 * types to null; the activity keeps no dialog after cancel.
 */
package io.local.screener;

import android.content.DialogInterface;

public final class CancelDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final Screen screen;

    public CancelDialogClick(Screen screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // kind must match screen's type: 0 for AccountScreen, 1 for SettingsScreen, anything else
        // for VoicemailScreen. A mismatch throws ClassCastException.
        switch (kind) {
            // Neither the dialog nor the which index is read; the only effect is clearing that
            // activity field.
            case 0:
                ((AccountScreen) screen).activity.dialog = null;
                return;
            case 1:
                ((SettingsScreen) screen).activity.dialog = null;
                return;
            default:
                ((VoicemailScreen) screen).activity.dialog = null;
                return;
        }
    }
}
