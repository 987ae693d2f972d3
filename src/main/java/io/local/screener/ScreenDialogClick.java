package io.local.screener;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import org.json.JSONArray;

/**
 * Dialog button handler. Case 0 saves an empty name for the number in numberOrZones; the other case sets a
 * time zone from the list.
 */
public final class ScreenDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final Screen screen;
    public final Object numberOrZones;
    public final LinearLayout layout;

    public ScreenDialogClick(Screen screen, Object numberOrZones, LinearLayout layout, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.numberOrZones = numberOrZones;
        this.layout = layout;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                ((CallsScreen) this.screen).saveName((String) this.numberOrZones, "", this.layout);
                return;
            default:
                SettingsScreen settingsScreen = (SettingsScreen) this.screen;
                settingsScreen.activity.dialog = null;
                dialogInterface.dismiss();
                // i is the tapped item's position, used as an index into the array in numberOrZones.
                settingsScreen.set(Screen.str(((JSONArray) this.numberOrZones).optJSONObject(i), "id"), "time_zone");
                SettingsScreen.redraw(this.layout);
                return;
        }
    }
}
