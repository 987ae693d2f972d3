package io.local.screener;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Opens a picker at f$3:f$4 using the device's 24-hour setting. The chosen time is stored as
 * Locale.US "HH:mm", so 6:30 PM becomes "18:30".
 */
public final /* synthetic */ class SettingsScreen$$ExternalSyntheticLambda28 implements View.OnClickListener {
    public final /* synthetic */ SettingsScreen f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ SettingsScreen$$ExternalSyntheticLambda28(SettingsScreen settingsScreen, String key, LinearLayout layout, int hour, int minute) {
        this.f$0 = settingsScreen;
        this.f$1 = key;
        this.f$2 = layout;
        this.f$3 = hour;
        this.f$4 = minute;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.f$0;
        String key = this.f$1;
        LinearLayout layout = this.f$2;
        MainActivity activity = settingsScreen.a;
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (picker, hour, minute) -> {
            settingsScreen.set(String.format(Locale.US, "%02d:%02d", hour, minute), key);
            // Only the times row is redrawn, not the whole card.
            settingsScreen.drawTimes(layout);
        }, this.f$3, this.f$4, DateFormat.is24HourFormat(activity));
        timePickerDialog.show();
    }
}
