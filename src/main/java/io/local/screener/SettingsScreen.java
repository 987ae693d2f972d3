/*
 * Edits the account's call-screening settings against a server copy. A load puts the server object
 * in saved and a deep copy in draft, and every control writes into draft through set(). changed()
 * compares the two over KEYS, and that result decides whether the save bar is shown. save() then
 * sends only the keys that differ. The loading and saving flags keep requests from overlapping.
 * Each card built by section() stores a rebuild action in its tag, so redraw() can rebuild one
 * card without rebuilding the whole page.
 */
package io.local.screener;

import android.app.TimePickerDialog;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SettingsScreen extends Screen {

    /**
     * These are the only keys that changed() compares and that save() can send, so a draft value
     * stored under any other key never counts as an edit.
     */
    public static final String[] KEYS = {
            "quiet_hours", "quiet_start", "quiet_end",
            "spam_action", "unsure_action", "voice",
            "ring_numbers", "block_numbers", "custom_instructions",
            "blocked_phrases", "trusted_phrases",
            "time_zone", "language"};

    /**
     * Holds the voice-sample playback state: a hear button reads Stop while its sample path equals
     * words or problem, and the text in button is shown as an error under the voices.
     */
    public final UndoBar sample = new UndoBar();
    public Ui.Page page;
    public LinearLayout top, cards;
    /**
     * saved is the last server copy and draft is the edited copy; choices supplies the voice,
     * time-zone and language lists, and limits supplies the character limits.
     */
    public JSONObject saved, draft, choices, limits;
    public MemberApi.Problem problem;
    public boolean loading, saving;
    /**
     * Shown at the top only while there are no unsaved edits, and cleared by every set() call.
     */
    public String notice;
    public final LinearLayout bar;
    public final Button saveButton;

    public SettingsScreen(MainActivity a) {
        super(a);
        sample.tick = this;
        bar = column();
        bar.setBackgroundColor(a.getColor(R.color.nx_card));
        bar.setElevation(Ui.dp(a, 8));
        bar.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12));
        saveButton = Ui.button(a, a.getString(R.string.save_changes), 1, true, v -> save());
        bar.addView(saveButton);
        // Undo replaces draft with a fresh copy of saved, so later edits never reach saved; the
        // tap does nothing before the first load or while a save is running.
        Ui.add(bar, Ui.link(a, a.getString(R.string.undo_changes), v -> {
            if (saved != null && !saving) {
                draft = copy(saved);
                problem = null;
                drawAll();
            }
        }), 4);
        // Stays hidden until updateBar() finds a difference between saved and draft.
        bar.setVisibility(View.GONE);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public final void open(boolean refresh) {
        // The page and its containers are built once, and later opens reuse them.
        if (page == null) {
            page = listPage(R.string.settings_title, null);
            top = column();
            Ui.add(page.column, top, 12);
            cards = column();
            Ui.add(page.column, cards, 0);
            first(page.scroll);
        }
        // A fetch starts when nothing is loaded yet, or on refresh only if there are no unsaved
        // edits. For example, with draft loaded, refresh true and changed() true, nothing is
        // fetched, so the user's edits are kept.
        if ((draft == null || refresh && !changed()) && !loading) {
            loading = true; drawTop();
            MemberApi.run(a, () -> MemberApi.get(a, "settings"), (serverData, thrown) -> {
                loading = false;
                if (thrown != null) { problem = thrown; drawTop(); }
                else { problem = null; take((JSONObject) serverData); markLoaded(); drawAll(); }
            });
        }
    }

    @Override
    public final boolean unsaved() {
        return changed() && !saving;
    }

    @Override
    public final void saveNow() {
        save();
    }

    /**
     * A "settings" object replaces both saved and a separate copy in draft; choices and limits are
     * replaced only when present, so a reply without them keeps the earlier lists.
     */
    public final void take(JSONObject serverData) {
        JSONObject loadedSettings = serverData.optJSONObject("settings");
        if (loadedSettings != null) {
            saved = loadedSettings;
            draft = copy(loadedSettings);
        }
        if (serverData.optJSONObject("choices") != null) choices = serverData.optJSONObject("choices");
        if (serverData.optJSONObject("limits") != null) limits = serverData.optJSONObject("limits");
    }

    @Override
    public final void closed() {
        sample.stop();
    }

    /**
     * updateBar runs before the null check, so the bar is hidden correctly even when no draft
     * exists yet.
     */
    public final void drawAll() {
        drawTop(); cards.removeAllViews(); updateBar();
        if (draft == null) return;
        MainActivity c = a;

        // quiet hours
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.mute(c, Helpers.addHeadingThenString(c, R.string.quiet_hours, c, card,
                    R.string.quiet_hours_why)), 6);
            Switch quiet = new Switch(c); quiet.setText(c.getString(R.string.use_quiet_hours));
            quiet.setTypeface(Ui.sansBold(c)); quiet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            quiet.setTextColor(c.getColor(R.color.nx_text)); quiet.setMinHeight(Ui.dp(c, 56));
            quiet.setChecked(draft.optBoolean("quiet_hours"));
            // The first matching state wins: the checked state gets the accent color, and the
            // empty state set matches everything else, which gets the muted color.
            ColorStateList tint = new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{c.getColor(R.color.nx_accent), c.getColor(R.color.nx_mute)});
            quiet.setThumbTintList(tint);
            quiet.setTrackTintList(tint);
            Ui.add(card, quiet, 10);
            LinearLayout times = column(); Ui.add(card, times, 4); drawTimes(times);
            // Toggling rewrites only the time row, not the whole card, so the switch keeps its
            // position and focus.
            quiet.setOnCheckedChangeListener((switchView, checked) -> {
                set(checked, "quiet_hours"); drawTimes(times);
            });
        }), 14);

        // spam action + unsure action
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.label(c, Helpers.addHeadingThenString(c, R.string.spam_and_unsure, c, card,
                    R.string.when_spam)), 10);
            // Any value other than "voicemail", including a missing one, shows hang up as
            // selected.
            String choice = str(draft, "spam_action");
            Ui.add(card, Ui.choice(c, c.getString(R.string.hang_up),
                    !"voicemail".equals(choice), v -> { set("hangup", "spam_action"); redraw(card); }), 8);
            Ui.add(card, Ui.choice(c, c.getString(R.string.let_them_leave_message),
                    "voicemail".equals(choice), v -> { set("voicemail", "spam_action"); redraw(card); }), 8);
            Ui.add(card, Ui.label(c, c.getString(R.string.when_unsure)), 16);
            // Likewise, any value other than "ring" shows take a message as selected.
            String unsure = str(draft, "unsure_action");
            Ui.add(card, Ui.choice(c, c.getString(R.string.take_a_message),
                    !"ring".equals(unsure), v -> { set("voicemail", "unsure_action"); redraw(card); }), 8);
            Ui.add(card, Ui.choice(c, c.getString(R.string.ring_the_phone),
                    "ring".equals(unsure), v -> { set("ring", "unsure_action"); redraw(card); }), 8);
        }), 14);

        // numbers
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.label(c, Helpers.addHeadingThenString(c, R.string.numbers, c, card,
                    R.string.always_ring)), 10);
            Ui.add(card, Ui.mute(c, c.getString(R.string.always_ring_why)), 4);
            LinearLayout rings = column(); drawLines(rings, "ring_numbers", true, R.string.always_ring);
            Ui.add(card, rings, 8);
            Ui.add(card, Ui.label(c, c.getString(R.string.always_refuse)), 16);
            Helpers.addMuted(c, R.string.always_refuse_why, c, card, 4.0F);
            LinearLayout refuses = column(); drawLines(refuses, "block_numbers", true, R.string.always_refuse);
            Ui.add(card, refuses, 8);
        }), 14);

        // teaching
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.label(c, Helpers.addHeadingThenString(c, R.string.teach_the_ai, c, card,
                    R.string.extra_instructions)), 10);
            Ui.add(card, Ui.mute(c, c.getString(R.string.extra_instructions_example)), 4);
            EditText instructions = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "");
            instructions.setMinLines(3); instructions.setContentDescription(c.getString(R.string.extra_instructions)); instructions.setGravity(Gravity.TOP | Gravity.START);
            instructions.setText(str(draft, "custom_instructions"));
            // The instruction length comes from limits "instruction_chars" and falls back to 1000
            // when limits or the key is absent.
            int instructionMax = limits != null ? limits.optInt("instruction_chars", 1000) : 1000;
            instructions.setFilters(new InputFilter[]{new InputFilter.LengthFilter(instructionMax)});
            instructions.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
                // Each keystroke updates draft and the bar but leaves the card alone, so the field
                // keeps its cursor.
                @Override public void afterTextChanged(Editable value) { set(value.toString(), "custom_instructions"); }
            });
            Ui.add(card, instructions, 8);
            Ui.add(card, Ui.label(c, c.getString(R.string.always_spam_phrases)), 16);
            LinearLayout blocked = column(); drawLines(blocked, "blocked_phrases", false, R.string.always_spam_phrases);
            Ui.add(card, blocked, 8);
            Ui.add(card, Ui.label(c, c.getString(R.string.always_ring_phrases)), 16);
            Helpers.addMuted(c, R.string.always_ring_phrases_why, c, card, 4.0F);
            LinearLayout safe = column(); drawLines(safe, "trusted_phrases", false, R.string.always_ring_phrases);
            Ui.add(card, safe, 8);
        }), 14);

        // AI voice
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.label(c, Helpers.addHeadingThenString(c, R.string.the_ais_voice, c, card,
                    R.string.what_callers_hear)), 10);
            // Until choices arrive, voiceList is null and the loop adds no voice rows.
            JSONArray voiceList = choices == null ? null : choices.optJSONArray("voices");
            String chosenVoice = str(draft, "voice");
            for (int voiceIndex = 0; voiceList != null && voiceIndex < voiceList.length(); voiceIndex++) {
                JSONObject voice = voiceList.optJSONObject(voiceIndex);
                if (voice == null) continue;
                String voiceId = str(voice, "id");
                Ui.add(card, Ui.choice(c, str(voice, "name"), voiceId.equals(chosenVoice), v -> {
                    set(voiceId, "voice"); redraw(card); }), 8);
                String samplePath = str(voice, "sample_path");
                // A hear button appears only for voices with a non-empty sample path, and only
                // while the "voice_samples" content flag is on.
                if (!samplePath.isEmpty() && AppContent.on(c, "voice_samples")) {
                    Button hear = Ui.button(c, c.getString(samplePath.equals(sample.words) || samplePath.equals(sample.problem) ? R.string.stop : R.string.hear_it), 2, false, null);
                    hear.setOnClickListener(v -> {
                        ViewRunnable show = new ViewRunnable(7, card);
                        // A second tap on the sample that is loading or playing stops it
                        if (samplePath.equals(sample.words) || samplePath.equals(sample.problem)) {
                            sample.stop(); show.run(); return;
                        }
                        // The path is stored in sample.problem before the fetch starts, so the
                        // redraw that follows already labels this button Stop and a second tap
                        // stops it.
                        sample.stop(); sample.onUndone = show; sample.button = null; sample.problem = samplePath; show.run();
                        // System.nanoTime gives each download its own file name in the cache
                        // directory.
                        File destination = new File(a.getCacheDir(), "voicemail-sample-" + System.nanoTime() + ".wav");
                        MemberApi.run(a, new SetupCallback(sample, samplePath, destination, 7),
                                new AccountDone(sample, samplePath, destination, show, 1));
                    });
                    LinearLayout.LayoutParams gap = Ui.gap(c, 6); gap.width = LinearLayout.LayoutParams.WRAP_CONTENT; gap.leftMargin = Ui.dp(c, 12);
                    card.addView(hear, gap);
                }
            }
            // Error text left in sample.button is shown in the bad color under the voice list.
            if (sample.button != null) Ui.add(card, Ui.text(c, (String) sample.button, 17, Ui.sansBold(c), R.color.nx_bad), 8);
            Helpers.addMuted(c, R.string.free_voice_wait, c, card, 10.0F);
        }), 14);

        // zone + language
        Ui.add(cards, section(card -> {
            Ui.add(card, Ui.label(c, Helpers.addHeadingThenString(c, R.string.zone_and_language, c, card,
                    R.string.time_zone)), 10);
            JSONArray zones = choices == null ? null : choices.optJSONArray("time_zones");
            // zoneName starts as the raw id and becomes the display name of the entry whose id
            // matches; if several entries match, the last one wins.
            String chosenZone = str(draft, "time_zone"), zoneName = chosenZone;
            for (int zoneIndex = 0; zones != null && zoneIndex < zones.length(); zoneIndex++) {
                if (chosenZone.equals(str(zones.optJSONObject(zoneIndex), "id"))) zoneName = str(zones.optJSONObject(zoneIndex), "name");
            }
            // When no zone is set the button reads Choose; otherwise it shows the name followed by
            // a down-triangle marker.
            Ui.add(card, Ui.button(c, zoneName.isEmpty() ? c.getString(R.string.choose) : zoneName.concat("  \u25be"), 2, true, new AppContentClick(this, zones, card, 3)), 8);
            Ui.add(card, Ui.label(c, c.getString(R.string.language_for_messages)), 16);
            JSONArray languages = choices == null ? null : choices.optJSONArray("languages");
            // An empty normalized language counts as "en", so English is shown selected when the
            // account has no language.
            String chosenLanguage = Rules.accountLanguage(str(draft, "language")); if (chosenLanguage.isEmpty()) chosenLanguage = "en";
            for (int languageIndex = 0; languages != null && languageIndex < languages.length(); languageIndex++) {
                JSONObject language = languages.optJSONObject(languageIndex);
                if (language == null) continue;
                String languageId = str(language, "id");
                Ui.add(card, Ui.choice(c, str(language, "name"), languageId.equals(chosenLanguage), v -> {
                    String currentLanguage = Rules.accountLanguage(str(draft, "language")); if (currentLanguage.isEmpty()) currentLanguage = "en";
                    // The language is written only when it differs from the current one. Without
                    // this check, with saved language empty, a tap on the already-selected English
                    // would store "en", and changed() would then compare "" with "en" and show the
                    // save bar.
                    if (!languageId.equals(currentLanguage)) { set(languageId, "language"); redraw(card); }
                }), 8);
            }
        }), 14);
    }

    /**
     * The start and end buttons exist only while quiet hours are on, with 22:00 and 07:00 as the
     * defaults shown when a key is empty.
     */
    public final void drawTimes(LinearLayout row) {
        row.removeAllViews();
        if (!draft.optBoolean("quiet_hours")) return;
        Ui.add(row, timeButton(R.string.quiet_from, "quiet_start", "22:00", row), 8);
        Ui.add(row, timeButton(R.string.quiet_until, "quiet_end", "07:00", row), 8);
    }

    public final Button timeButton(int labelText, String key, String fallback, LinearLayout row) {
        // This local variable hides the saved field, so the lookup reads from draft.
        String saved = str(draft, key);
        if (!saved.isEmpty()) fallback = saved;
        int hours = 22, minutes = 0;
        // Parsing stops at the first failure and keeps what it has already read: "7" gives hours 7
        // and minutes 0, while "abc" leaves 22:00.
        try { String[] parts = fallback.split(":"); hours = Integer.parseInt(parts[0]); minutes = Integer.parseInt(parts[1]); } catch (Exception ignored) {}
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hours);
        calendar.set(java.util.Calendar.MINUTE, minutes);
        // The label uses the device time format, but the stored value is always HH:mm.
        String current = android.text.format.DateFormat.getTimeFormat(a).format(calendar.getTime());
        int h = hours, m = minutes;
        return Ui.button(a, a.getString(labelText) + ": " + current, 2, true, v -> {
            boolean twentyFourHour = android.text.format.DateFormat.is24HourFormat(a);
            new TimePickerDialog(a, (picker, hour, minute) -> {
                set(String.format(Locale.US, "%02d:%02d", hour, minute), key); drawTimes(row);
            }, h, m, twentyFourHour).show();
        });
    }

    /**
     * Rebuilds the list stored under key, with a remove button on each line and an input row at
     * the end; every add or remove rebuilds this list from draft.
     */
    public final void drawLines(LinearLayout wrap, String key, boolean phoneNumbers, int titleText) {
        wrap.removeAllViews();
        JSONArray lines = draft.optJSONArray(key); if (lines == null) lines = new JSONArray();
        for (int index = 0; index < lines.length(); index++) {
            String line = lines.optString(index);
            String shown = phoneNumbers ? Rules.prettyPhone(line) : line;
            LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(Ui.body(a, shown), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // The captured index matches the array as drawn, which holds because each removal
            // redraws the list before another tap can happen.
            int lineIndex = index;
            Button remove = Ui.button(a, a.getString(R.string.remove), 3, false, v -> {
                JSONArray current = draft.optJSONArray(key); if (current == null) current = new JSONArray();
                JSONArray kept = new JSONArray();
                for (int keepIndex = 0; keepIndex < current.length(); keepIndex++)
                    if (keepIndex != lineIndex) kept.put(current.optString(keepIndex));
                set(kept, key); drawLines(wrap, key, phoneNumbers, titleText);
            });
            remove.setContentDescription(a.getString(R.string.remove_line, shown));
            row.addView(remove);
            Ui.add(wrap, row, 6);
        }
        LinearLayout adder = new LinearLayout(a); adder.setOrientation(LinearLayout.HORIZONTAL); adder.setGravity(Gravity.CENTER_VERTICAL);
        // Number lists get the phone keyboard and a sample number hint, while phrase lists get a
        // text keyboard that capitalizes sentences.
        EditText box = field(phoneNumbers ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, phoneNumbers ? "(555) 555-0123" : "");
        int phraseMax = limits != null ? limits.optInt("phrase_chars", 100) : 100;
        // Only phrases are capped, using limits "phrase_chars" or 100 by default; numbers have no
        // length filter.
        if (!phoneNumbers) box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phraseMax)});
        box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        box.setSingleLine(true);
        box.setContentDescription(a.getString(titleText));
        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); boxParams.rightMargin = Ui.dp(a, 10);
        adder.addView(box, boxParams);
        // Trimmed empty input is ignored. A duplicate entry, either exact or, for numbers, one
        // that Rules.prettyPhone renders the same, just clears the box and is not added.
        Runnable addNext = () -> {
            String number = box.getText().toString().trim();
            if (number.isEmpty()) return;
            JSONArray current = draft.optJSONArray(key); if (current == null) current = new JSONArray();
            for (int check = 0; check < current.length(); check++) {
                if (current.optString(check).equals(number) || (phoneNumbers && Rules.prettyPhone(current.optString(check)).equals(Rules.prettyPhone(number)))) { box.setText(""); return; }
            }
            // The new entry goes into a fresh copy of the array, and the copy is then stored
            // through set().
            JSONArray added = new JSONArray(); for (int copy = 0; copy < current.length(); copy++) added.put(current.optString(copy));
            added.put(number);
            set(added, key); drawLines(wrap, key, phoneNumbers, titleText);
        };
        // Returning true consumes the keyboard's Done action after the entry is added.
        box.setOnEditorActionListener((view, actionId, event) -> { addNext.run(); return true; });
        adder.addView(Ui.button(a, a.getString(R.string.add), 2, false, v -> addNext.run()));
        Ui.add(wrap, adder, 8);
    }

    /**
     * The tag is set before the content is built, so controls created in this pass can already
     * call redraw(card).
     */
    public final LinearLayout section(Consumer<LinearLayout> content) {
        LinearLayout card = Ui.card(a, R.color.nx_card);
        // The tag holds the action that redraw() runs to rebuild this card
        card.setTag(new Runnable[]{new UsageRunnable(card, content, 11)});
        content.accept(card);
        return card;
    }

    /**
     * A failed put is ignored and leaves draft unchanged; set never redraws the cards, so callers
     * redraw what they need themselves.
     */
    public final void set(Object value, String key) {
        try { draft.put(key, value); } catch (Exception ignored) {}
        notice = null; updateBar();
    }

    /**
     * Values are compared as strings, so a missing key and a JSON null both equal "", and arrays
     * are equal only when their JSON text matches, order included.
     */
    public final boolean changed() {
        if (saved == null || draft == null) return false;
        for (String key : KEYS) if (!value(saved, key).equals(value(draft, key))) return true;
        return false;
    }

    public final void updateBar() {
        boolean visible = changed(); bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        // While a save is in flight the button is disabled and shows the saving label.
        saveButton.setEnabled(!saving); saveButton.setText(a.getString(saving ? R.string.saving : R.string.save_changes));
    }

    public final void drawTop() {
        top.removeAllViews();
        // A retry action is offered only when nothing has loaded yet; once a draft exists, the
        // error shows without a retry.
        if (problem != null) Ui.add(top, problemView(problem, draft == null ? () -> {
            if (!loading) { loading = true; drawTop(); MemberApi.run(a, () -> MemberApi.get(a, "settings"), (serverData, thrown) -> {
                // A failed retry stores the problem and redraws the top, while a success redraws
                // everything, which includes the top.
                loading = false; if (thrown != null) problem = thrown; else { problem = null; take((JSONObject) serverData); markLoaded(); drawAll(); } if (thrown != null) drawTop(); }); } } : null), 0);
        if (notice != null && !notice.isEmpty() && !changed()) Ui.add(top, Ui.banner(a, notice, false), 0);
        // The spinner is shown only during the first load; reloads over an existing draft show
        // none.
        if (draft == null && loading) Ui.add(top, Ui.loading(a), 0);
    }

    /**
     * Only keys that differ are sent; a null time_zone or language is never sent.
     */
    public final void save() {
        if (saving || !changed()) return;
        JSONObject changes = new JSONObject();
        try {
            for (String key : KEYS) {
                if (value(saved, key).equals(value(draft, key))) continue;
                if ((key.equals("time_zone") || key.equals("language")) && draft.isNull(key)) continue;
                changes.put(key, draft.opt(key));
                // Quiet start and end always go as a pair. For example, if only quiet_end changed
                // from 07:00 to 06:30, both keys are still sent.
                if (key.equals("quiet_start") || key.equals("quiet_end")) { changes.put("quiet_start", draft.opt("quiet_start")); changes.put("quiet_end", draft.opt("quiet_end")); }
            }
        } catch (Exception ignored) {}
        // Whether the language changed is captured here and handed to SaveDone.
        boolean language = changes.has("language");
        // saving is set before the request so updateBar disables the button and a second tap
        // returns early.
        saving = true; problem = null; updateBar();
        MemberApi.run(a, new ScreenCallback(this, changes, 11),
                new SaveDone(this, language, 2));
    }

    /**
     * Views whose tag is not a Runnable[] are left untouched.
     */
    public static void redraw(View card) {
        Object value = card.getTag();
        if (value instanceof Runnable[]) ((Runnable[]) value)[0].run();
    }

    /**
     * Round-tripping through text gives a copy with its own nested arrays, so edits to the copy
     * never reach the source; if parsing fails, the result is an empty object.
     */
    public static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Missing keys and JSON nulls both give "", which lets changed() and save() treat the two
     * alike.
     */
    public static String value(JSONObject object, String key) {
        if (object != null && object.has(key) && !object.isNull(key)) {
            return String.valueOf(object.opt(key));
        }
        return "";
    }
}
