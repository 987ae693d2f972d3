/*
 * Fetches the voicemails resource in the background and, on completion, rebuilds the list page of
 * the owning VoicemailScreen. run only does the network get. done runs afterwards and clears the
 * screen's loading flag so reload can start again. It then either shows a problem view whose retry
 * calls reload, or copies the returned array into screen.voicemails and builds one tappable card
 * per voicemail in screen.rows.
 */
package io.local.screener;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the voicemail list and fills the rows of the screen. */
final class VoicemailLoader implements MemberApi.Task, MemberApi.Done {
    private final VoicemailScreen screen;

    VoicemailLoader(VoicemailScreen screen) { this.screen = screen; }

    @Override public Object run() throws MemberApi.Problem {
        return MemberApi.get(screen.a, "voicemails");
    }

    @Override public void done(Object result, MemberApi.Problem problem) {
        // Cleared before anything else, so a failed load does not block later reloads.
        screen.loading = false;
        JSONObject body = (JSONObject) result;
        screen.top.removeAllViews();
        if (problem != null) {
            screen.top.addView(screen.problemView(problem, screen::reload));
            return;
        }
        screen.markLoaded();

        screen.voicemails.clear();
        // A missing array and non-object entries are skipped, so a body without voicemails ends in
        // the empty state below.
        JSONArray out = body.optJSONArray("voicemails");
        for (int i = 0; out != null && i < out.length(); i++) {
            if (out.optJSONObject(i) != null) screen.voicemails.add(out.optJSONObject(i));
        }
        screen.rows.removeAllViews();
        Context context = screen.a;
        if (screen.voicemails.isEmpty()) {
            screen.rows.addView(Ui.mute(context, context.getString(R.string.no_voicemail)));
            // Offer a test call until one has passed.
            if (!Lang.p(context).getBoolean("testPassed", false)) {
                Ui.add(
                        screen.rows,
                        Ui.button(context, context.getString(R.string.make_test_call), 2, true,
                                new ScreenClick(screen, 2)),
                        14);
            }
            return;
        }
        for (JSONObject voicemail : screen.voicemails) {
            // Who, when, and one line of what was said.
            LinearLayout row = Ui.card(context, R.color.nx_card);
            row.addView(Ui.bold(context, Screen.str(voicemail, "caller_text")));
            Ui.add(
                    row,
                    Ui.mute(
                            context,
                            context.getString(
                                    R.string.when_and_length,
                                    Screen.when(context, Screen.num(voicemail, "at")),
                                    Screen.length((int) Screen.num(voicemail, "seconds")))),
                    6);

            String words = Screen.str(voicemail, "transcript");
            // The preview falls back to the summary when the transcript is empty; if both are
            // empty the row gets no preview line.
            if (words.isEmpty()) words = Screen.str(voicemail, "summary");
            if (!words.isEmpty()) {
                TextView preview = Ui.body(context, words);
                preview.setMaxLines(2);
                preview.setEllipsize(TextUtils.TruncateAt.END);
                Ui.add(row, preview, 6);
            }

            row.setClickable(true);
            row.setFocusable(true);
            // Resolves the theme's selectable background so the card shows touch feedback as a
            // foreground drawn over its color.
            TypedValue feedback = new TypedValue();
            context.getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, feedback, true);
            row.setForeground(context.getDrawable(feedback.resourceId));
            // Each listener captures its own voicemail object and opens that voicemail's page with
            // no note.
            row.setOnClickListener(click -> screen.openVoicemail(voicemail, null));
            Ui.add(screen.rows, row, 10);
        }
    }
}
