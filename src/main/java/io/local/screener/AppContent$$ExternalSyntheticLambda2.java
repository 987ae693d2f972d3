package io.local.screener;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.tasks.zzr;

import org.json.JSONArray;

/**
 * The classId fixes the types of all three slots, so callers must pass them in the order the
 * matching case casts them.
 */
public final class AppContent$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public AppContent$$ExternalSyntheticLambda2(Object first, Object middle, Object last, int classId) {
        this.$r8$classId = classId;
        this.f$0 = first;
        this.f$1 = middle;
        this.f$2 = last;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Object last = this.f$2;
        Object middle = this.f$1;
        Object first = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                String notice = (String) ((zzr) middle).zza;
                // apply() writes in the background, so the callback runs before the stored
                // "hiddenNotice" reaches disk.
                AppConfig.prefs((MainActivity) first).edit().putString("hiddenNotice", notice).apply();
                ((Runnable) last).run();
                return;
            case 1:
                ((boolean[]) first)[0] = !((boolean[]) first)[0];
                ((LinearLayout) middle).removeAllViews();
                ((Runnable) last).run();
                return;
            case 2:
                int[] tabLabels = MainActivity.TAB_LABELS;
                MainActivity mainActivity = (MainActivity) first;
                mainActivity.getClass();
                Rules.Enrollment enrollment = MainActivity.decode(((EditText) middle).getText().toString());
                LinearLayout problemBox = (LinearLayout) last;
                // decode returns null for an unusable code. The problem box then shows code_bad
                // and is revealed; otherwise it is cleared before the check starts.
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
                // A null or empty zone list shows no dialog at all.
                if (zones != null && zones.length() != 0) {
                    // This stays -1 when no zone id matches the draft's time_zone, which leaves no
                    // item checked. If ids repeat, the last match wins.
                    int selected = -1;
                    String[] names = new String[zones.length()];
                    for (int index = 0; index < zones.length(); index++) {
                        names[index] = Screen.str(zones.optJSONObject(index), "name");
                        if (Screen.str(zones.optJSONObject(index), "id").equals(Screen.str(settingsScreen.draft, "time_zone"))) {
                            selected = index;
                        }
                    }
                    MainActivity settingsActivity = settingsScreen.a;
                    AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity).setTitle(R.string.time_zone).setSingleChoiceItems(names, selected, new ScreenDialogClick(settingsScreen, zones, (LinearLayout) last, 1)).setNegativeButton(R.string.cancel, new AccountScreen$$ExternalSyntheticLambda32(settingsScreen, 1));
                    settingsActivity.showDialog(builder);
                    return;
                }
                return;
            default:
                SetupScreen setupScreen = (SetupScreen) first;
                setupScreen.getClass();
                SetupRunnable afterDial = new SetupRunnable(setupScreen, 3);
                Dialer.dial(setupScreen.a, (String) middle, afterDial, (LinearLayout) last);
                return;
        }
    }
}
