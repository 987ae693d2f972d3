/*
 * Robolectric UI tests of the My settings overlay (SettingsScreen), driven through Drive by
 * tapping labels and typing. Changes are saved to the test server and checked both on screen and
 * in the JSON body the server received. settings() pairs a fresh member, skips setup and opens the
 * screen. The helpers find fields by their screen-reader name, confirm times in the time picker,
 * and list the keys of the last save. The tests cover saves that send only what changed, undo and
 * the prompt on leaving, how changed() compares values, text length limits, voice sample playback,
 * and the order in which the app language is chosen.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/** Change the screening settings, hear a voice sample, change the language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** A new member's phone (its settings may change without touching the others), on My settings. Setup is left
     *  for later, so no hand-off report is out when a save asks for one. */
    static Drive settings() {
        // The process is reset here, so any test can call settings() as its first step.
        Drive.freshProcess();
        Drive d = new Drive().type(null, Drive.server.newMemberPairingCode()).tap("Connect").tap("Later");
        return d.tap("Account").tap("My settings");
    }

    static SettingsScreen screen(Drive d) {
        // The cast holds only while the settings overlay is showing; on any other screen it throws
        // ClassCastException.
        return (SettingsScreen) d.activity.overlay;
    }

    /** The keys of the last settings save the server received. */
    static Set<String> sent() throws Exception {
        // A TreeSet sorts the keys, so each test can compare one fixed string whatever order the
        // JSON body used.
        Set<String> keys = new TreeSet<>();
        for (Iterator<String> k = new JSONObject(Drive.server.lastSettingsSave()).keys(); k.hasNext(); ) keys.add(k.next());
        return keys;
    }

    /** The shown field a screen reader names this way. */
    static EditText field(View v, String name) {
        // A depth-first search returning the first shown EditText whose content description equals
        // the name, or null. String.valueOf turns a missing description into "null" rather than
        // throwing.
        if (v instanceof EditText && v.isShown() && name.equals(String.valueOf(v.getContentDescription()))) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), name);
            if (e != null) return e;
        }
        return null;
    }

    static void pickTime(Drive d, String button, int hour, int minute) {
        d.tap(button);
        // The tap has just opened the picker, so the latest dialog is it. Clicking the positive
        // button confirms the time, and settle() lets the screen redraw.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle();
    }

    @Test
    public void changeSettingsAndSaveOnlyWhatChanged() throws Exception {
        Drive d = settings();
        assertFalse(d.shows("Save changes"));
        d.tap("Use quiet hours");
        // Turning quiet hours on shows the default window of 10:00 PM to 7:00 AM.
        assertTrue(d.screen(), d.shows("From: 10:00 PM") && d.shows("Until: 7:00 AM"));
        pickTime(d, "Until", 6, 30);
        // These two taps change spam_action and unsure_action, which are the two action keys in
        // the saved body.
        d.tap("Let them leave a message").tap("Ring my phone");
        d.type("(555) 555-0123", "555 555 0101").tap("Add");
        // The same number written another way is seen as a duplicate; the form first entered, "555
        // 555 0101", is the one sent.
        d.type("(555) 555-0123", "(555) 555-0101").tap("Add"); // the same number: kept once
        field(d.top(), "Extra instructions").setText("My pharmacy calls from a hidden number.");
        d.tap("Eastern").tap("Pacific");
        assertTrue(d.screen(), d.shows("Until: 6:30 AM") && d.shows("Pacific") && d.shows("Save changes"));
        d.tap("Save changes");
        // After a save the draft matches what was saved, so the Save changes button is hidden.
        assertTrue(d.screen(), d.shows("Saved.") && !d.shows("Save changes"));
        assertEquals("[custom_instructions, quiet_end, quiet_hours, quiet_start, ring_numbers, spam_action, time_zone, "
                + "unsure_action]", sent().toString());
        JSONObject body = new JSONObject(Drive.server.lastSettingsSave());
        // quiet_start keeps its default of 22:00 but is still sent along with quiet_end, because
        // the two go as a pair.
        assertEquals("22:00", body.getString("quiet_start"));
        assertEquals("06:30", body.getString("quiet_end"));
        assertEquals("[\"555 555 0101\"]", body.getJSONArray("ring_numbers").toString());
        // Only one of the pair changed: both are sent.
        pickTime(d, "From", 21, 15);
        d.tap("Save changes");
        assertEquals("[quiet_end, quiet_start]", sent().toString());
        // What the server now holds is what opening the settings again shows.
        d.back().tap("My settings");
        assertTrue(d.screen(), d.shows("From: 9:15 PM") && d.shows("(555) 555-0101") && d.shows("Pacific"));
    }

    @Test
    public void undoChangesAndTheAskBeforeLeaving() {
        Drive d = settings();
        d.tap("Let them leave a message").tap("Undo changes");
        assertFalse(d.shows("Save changes"));
        // Undo puts the draft back to the saved value, hangup.
        assertEquals("hangup", screen(d).draft.optString("spam_action"));
        // Leaving with an edit asks; Cancel stays, Don't save leaves without saving.
        d.tap("Ring my phone").back();
        assertTrue(d.screen(), d.shows("Save your changes?"));
        d.tap("Cancel");
        // Cancel leaves the unsaved draft in place.
        assertTrue(screen(d).unsaved());
        d.back().tap("Don't save");
        // A null overlay means the settings screen was closed.
        assertNull(d.activity.overlay);
        d.tap("My settings");
        // The change dropped with Don't save never reached the saved values, which still hold
        // voicemail.
        assertEquals("voicemail", screen(d).saved.optString("unsure_action"));
        // Save changes in the ask saves, and stays.
        d.tap("Ring my phone").back().tap("Save changes");
        assertTrue(d.screen(), d.activity.overlay instanceof SettingsScreen && d.shows("Saved."));
        assertEquals("ring", screen(d).saved.optString("unsure_action"));
    }

    @Test
    public void changedComparesOnlyKeysByTheirTextWithMissingAsBlank() throws Exception {
        Drive d = settings();
        SettingsScreen s = screen(d);
        // A null and an empty string count as equal, and a key present only in the draft
        // ("unknown") is ignored, so no change is found.
        s.saved = new JSONObject("{\"custom_instructions\":null,\"quiet_hours\":false,\"ring_numbers\":[\"+15555550101\"]}");
        s.draft = new JSONObject("{\"custom_instructions\":\"\",\"quiet_hours\":false,\"ring_numbers\":[\"+15555550101\"],"
                + "\"unknown\":1}");
        assertFalse(s.changed());
        s.draft.put("ring_numbers", new JSONArray().put("+15555550101").put("+15555550102"));
        assertTrue(s.changed());
        // copy makes a deep copy: adding to the draft's array leaves the saved array unchanged, as
        // the next assertion shows.
        s.draft = SettingsScreen.copy(s.saved);
        s.draft.getJSONArray("ring_numbers").put("+15555550103");
        assertFalse(s.saved.toString().contains("0103"));
        assertTrue(s.changed());
        // A time zone or language cleared to null is not sent; the rest of the change is.
        s.saved = new JSONObject("{\"time_zone\":\"America/New_York\",\"language\":\"en\",\"quiet_hours\":false}");
        s.draft = new JSONObject("{\"time_zone\":null,\"language\":null,\"quiet_hours\":true}");
        // save() sends the request, and settle() waits for it to complete before the sent keys are
        // read.
        s.save();
        d.settle();
        assertEquals("[quiet_hours]", sent().toString());
    }

    @Test
    public void instructionsAndPhrasesKeepToTheirLimits() {
        Drive d = settings();
        EditText instructions = field(d.top(), "Extra instructions");
        // Extra instructions are cut to 1000 characters and a spam phrase to 100, while the Always
        // ring field still takes all 150 digits.
        instructions.setText("a".repeat(1200));
        assertEquals(1000, instructions.length());
        EditText phrase = field(d.top(), "Words that mean spam");
        phrase.setText("b".repeat(150));
        assertEquals(100, phrase.length());
        EditText number = field(d.top(), "Always ring");
        number.setText("1".repeat(150));
        assertEquals(150, number.length());
    }

    @Test
    public void hearAVoiceSampleAndStopIt() {
        Drive d = settings();
        // The sample bar's view holds the MediaPlayer while a sample plays and is null once it
        // stops.
        UndoBar sample = screen(d).sample;
        d.tap("Hear it");
        assertTrue(d.screen(), d.shows("Stop"));
        MediaPlayer player = (MediaPlayer) sample.view;
        assertTrue(player.isPlaying());
        d.tap("Stop");
        assertFalse(d.shows("Stop"));
        assertNull(sample.view);
        // Stopping releases the player, which Robolectric's shadow reports as the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Played to its end, the button reads Hear it again.
        d.tap("Hear it");
        assertTrue(d.shows("Stop"));
        d.pass(3);
        assertFalse(d.screen(), d.shows("Stop"));
        // Leaving the settings stops a sample.
        d.tap("Hear it");
        player = (MediaPlayer) sample.view;
        d.back();
        // Leaving the screen with back releases a player that is still playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aSampleOutsideTheApiIsNotFetched() throws Exception {
        Drive d = settings();
        SettingsScreen s = screen(d);
        // The sample path climbs out of the voice-samples folder with "..", so tapping Hear it
        // shows an error and no player is made.
        s.choices.put("voices", new JSONArray().put(new JSONObject()
                .put("id", "ava").put("name", "Ava").put("sample_path", "/app/api/v1/voice-samples/../account.wav")));
        s.drawAll();
        d.tap("Hear it");
        assertTrue(d.screen(), d.shows("Couldn't play this sample.") && d.shows("Hear it"));
        assertNull(s.sample.view);
    }

    @Test
    public void changeTheLanguageRedrawsTheAppInSpanish() {
        Drive d = settings();
        // Choosing Español and saving switches Lang.of to es, and the whole app redraws with
        // Spanish labels.
        d.tap("Español").tap("Save changes");
        assertEquals("es", Lang.of(d.activity));
        assertTrue(d.screen(), d.shows("Cuenta") && d.shows("Inicio") && d.shows("Mis ajustes"));
        assertFalse(d.shows("My settings"));
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void theAccountLanguageComesBeforeTheDeviceLanguage() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The device locale set by the es-rMX qualifier gives es while no account language is
        // saved.
        assertEquals("es", Lang.of(app));
        // An account language of en-US maps to en and overrides the device's Spanish.
        Lang.savePortalNotes(app, new JSONObject().put("language", "en-US"));
        assertEquals("en", Lang.of(app));
        // No account language (or one the app doesn't speak): the device's, else English.
        Lang.savePortalNotes(app, new JSONObject().put("language", "fr"));
        assertEquals("es", Lang.of(app));
        // With a French device and a French account language, neither is supported, so the
        // language falls back to English.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("en", Lang.of(app));
    }
}
