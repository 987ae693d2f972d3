package io.local.screener;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Removes the line at position lineIndex from the array under key in draft and redraws the list. The
 * position is valid because the list is rebuilt after every change.
 */
public final class RemoveLineClick implements View.OnClickListener {
    public final SettingsScreen screen;
    public final String key;
    public final int lineIndex;
    public final LinearLayout wrap;
    public final boolean phoneNumbers;
    public final int titleText;

    public RemoveLineClick(SettingsScreen screen, String key, int lineIndex, LinearLayout wrap, boolean phoneNumbers, int titleText) {
        this.screen = screen;
        this.key = key;
        this.lineIndex = lineIndex;
        this.wrap = wrap;
        this.phoneNumbers = phoneNumbers;
        this.titleText = titleText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.screen;
        JSONObject draft = settingsScreen.draft;
        String key = this.key;
        // The array is read at click time. An index beyond its length keeps every line.
        JSONArray lines = draft.optJSONArray(key);
        if (lines == null) {
            lines = new JSONArray();
        }
        JSONArray kept = new JSONArray();
        int index = 0;
        while (true) {
            int removed = this.lineIndex;
            if (index >= lines.length()) {
                settingsScreen.set(kept, key);
                settingsScreen.drawLines(this.wrap, key, this.phoneNumbers, this.titleText);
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
