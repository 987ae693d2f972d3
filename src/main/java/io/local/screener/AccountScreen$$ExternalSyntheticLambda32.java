package io.local.screener;

import android.content.DialogInterface;

public final class AccountScreen$$ExternalSyntheticLambda32 implements DialogInterface.OnClickListener {
    public final int $r8$classId;
    public final Screen f$0;

    public AccountScreen$$ExternalSyntheticLambda32(Screen screen, int classId) {
        $r8$classId = classId;
        f$0 = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // classId must match f$0's type: 0 for AccountScreen, 1 for SettingsScreen, anything else
        // for VoicemailScreen. A mismatch throws ClassCastException.
        switch ($r8$classId) {
            case 0:
                ((AccountScreen) f$0).activity.dialog = null;
                return;
            case 1:
                ((SettingsScreen) f$0).activity.dialog = null;
                return;
            default:
                ((VoicemailScreen) f$0).activity.dialog = null;
                return;
        }
    }
}
