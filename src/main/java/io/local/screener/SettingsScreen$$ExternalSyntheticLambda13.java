package io.local.screener;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes the line at position f$2 from the array under key f$1 in draft and redraws the list. The
 * position is valid because the list is rebuilt after every change.
 */
public final /* synthetic */ class SettingsScreen$$ExternalSyntheticLambda13 implements View.OnClickListener {
    public final /* synthetic */ SettingsScreen f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ SettingsScreen$$ExternalSyntheticLambda13(SettingsScreen settingsScreen, String key, int index, LinearLayout layout, boolean phoneNumbers, int titleText) {
        this.f$0 = settingsScreen;
        this.f$1 = key;
        this.f$2 = index;
        this.f$3 = layout;
        this.f$4 = phoneNumbers;
        this.f$5 = titleText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.f$0;
        JSONObject draft = settingsScreen.draft;
        String key = this.f$1;
        // The array is read at click time. An index beyond its length keeps every line.
        JSONArray lines = draft.optJSONArray(key);
        if (lines == null) {
            lines = new JSONArray();
        }
        JSONArray kept = new JSONArray();
        int index = 0;
        while (true) {
            int removed = this.f$2;
            if (index >= lines.length()) {
                settingsScreen.set(kept, key);
                settingsScreen.drawLines(this.f$3, key, this.f$4, this.f$5);
                return;
            } else {
                if (index != removed) {
                    kept.put(lines.optString(index));
                }
                index++;
            }
        }
    }
}
