package io.local.screener;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Opens a picker at hour:minute using the device's 24-hour setting. The chosen time is stored as
 * Locale.US "HH:mm", so 6:30 PM becomes "18:30".
 */
public final class TimePickClick implements View.OnClickListener {
    public final SettingsScreen screen;
    public final String key;
    public final LinearLayout row;
    public final int hour;
    public final int minute;

    public TimePickClick(SettingsScreen screen, String key, LinearLayout row, int hour, int minute) {
        this.screen = screen;
        this.key = key;
        this.row = row;
        this.hour = hour;
        this.minute = minute;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.screen;
        String key = this.key;
        LinearLayout layout = this.row;
        MainActivity activity = settingsScreen.a;
        TimePickerDialog timePickerDialog = new TimePickerDialog(activity, (picker, hour, minute) -> {
            settingsScreen.set(String.format(Locale.US, "%02d:%02d", hour, minute), key);
            // Only the times row is redrawn, not the whole card.
            settingsScreen.drawTimes(layout);
        }, this.hour, this.minute, DateFormat.is24HourFormat(activity));
        timePickerDialog.show();
    }
}
