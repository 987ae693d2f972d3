/*
 * A single click listener whose action is picked by kind, with three untyped slots whose meaning
 * depends on it. The actions are: hiding a notice, flipping a shared flag and rebuilding,
 * validating a typed enrollment code, opening a time-zone picker, or dialing from the setup
 * screen. The slots are final and set once in the constructor. onClick copies them into locals and
 * casts them per case, so a wrongly typed slot throws ClassCastException only when clicked.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.zzr;

import org.json.JSONArray;

/**
 * The kind fixes the types of all three slots, so callers must pass them in the order the
 * matching case casts them.
 */
public final class AppContentClick implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object middle;
    public final Object last;

    public AppContentClick(Object first, Object middle, Object last, int kind) {
        this.kind = kind;
        this.first = first;
        this.middle = middle;
        this.last = last;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object last = this.last;
        Object middle = this.middle;
        Object first = this.first;
        switch (this.kind) {
            case 0:
                // The notice text comes from the zza field of the middle slot. It is stored under
                // "hiddenNotice" with apply, which writes asynchronously, before the callback
                // runs.
                String notice = (String) ((zzr) middle).zza;
                AppConfig.prefs((MainActivity) first).edit().putString("hiddenNotice", notice).apply();
                ((Runnable) last).run();
                return;
            case 1:
                ((boolean[]) first)[0] = !((boolean[]) first)[0];
                ((LinearLayout) middle).removeAllViews();
                ((Runnable) last).run();
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) first;
                mainActivity.getClass();
                Rules.Enrollment enrollment = MainActivity.decode(((EditText) middle).getText().toString());
                LinearLayout problemBox = (LinearLayout) last;
                // A null result from decode means the code is unusable: code_bad is shown in the
                // problem box and revealed. A valid code first clears any earlier problem, so a
                // stale error does not stay next to checkCode.
                if (enrollment == null) {
                    mainActivity.connectProblem(problemBox, mainActivity.getString(R.string.code_bad), null);
                    Screen.reveal(problemBox);
                    return;
                } else {
                    problemBox.removeAllViews();
                    mainActivity.checkCode(enrollment);
                    return;
                }
            case 3:
                SettingsScreen settingsScreen = (SettingsScreen) first;
                settingsScreen.getClass();
                JSONArray zones = (JSONArray) middle;
                // A null or empty zone list makes the click do nothing.
                if (zones != null && zones.length() != 0) {
                    // selected stays -1 when no zone id equals the draft's time_zone, and
                    // setSingleChoiceItems treats -1 as no item checked. If several ids match, the
                    // last one wins.
                    int selected = -1;
                    String[] names = new String[zones.length()];
                    for (int index = 0; index < zones.length(); index++) {
                        names[index] = Screen.str(zones.optJSONObject(index), "name");
                        if (Screen.str(zones.optJSONObject(index), "id").equals(Screen.str(settingsScreen.draft, "time_zone"))) {
                            selected = index;
                        }
                    }
                    MainActivity settingsActivity = settingsScreen.a;
                    // The pick is handled by ScreenDialogClick kind 1, which receives the screen,
                    // the zones and the container from the last slot. Cancel is handled by
                    // CancelDialogClick kind 1.
                    AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity).setTitle(R.string.time_zone).setSingleChoiceItems(names, selected, new ScreenDialogClick(settingsScreen, zones, (LinearLayout) last, 1)).setNegativeButton(R.string.cancel, new CancelDialogClick(settingsScreen, 1));
                    settingsActivity.showDialog(builder);
                    return;
                }
                return;
            default:
                SetupScreen setupScreen = (SetupScreen) first;
                setupScreen.getClass();
                // In the default case the middle slot is the number string handed to Dialer.dial,
                // with a SetupRunnable of kind 3 and the container from the last slot.
                SetupRunnable afterDial = new SetupRunnable(setupScreen, 3);
                Dialer.dial(setupScreen.a, (String) middle, afterDial, (LinearLayout) last);
                return;
        }
    }
}
