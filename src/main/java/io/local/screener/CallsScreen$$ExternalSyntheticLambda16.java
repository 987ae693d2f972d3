package io.local.screener;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import org.json.JSONArray;

/**
 * Dialog button handler. Case 0 saves an empty name for the number in f$1; the other case sets a
 * time zone from the list.
 */
public final /* synthetic */ class CallsScreen$$ExternalSyntheticLambda16 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Screen f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ LinearLayout f$2;

    public /* synthetic */ CallsScreen$$ExternalSyntheticLambda16(Screen screen, Object obj, LinearLayout linearLayout, int i) {
        this.$r8$classId = i;
        this.f$0 = screen;
        this.f$1 = obj;
        this.f$2 = linearLayout;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.$r8$classId) {
            case 0:
                ((CallsScreen) this.f$0).saveName((String) this.f$1, "", this.f$2);
                return;
            default:
                SettingsScreen settingsScreen = (SettingsScreen) this.f$0;
                settingsScreen.activity.dialog = null;
                dialogInterface.dismiss();
                // i is the tapped item's position, used as an index into the array in f$1.
                settingsScreen.set(Screen.str(((JSONArray) this.f$1).optJSONObject(i), "id"), "time_zone");
                SettingsScreen.redraw(this.f$2);
                return;
        }
    }
}
