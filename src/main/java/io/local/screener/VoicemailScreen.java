/*
 * Runs the voicemail tab as a page stack: a list page built once and refilled by reload through
 * VoicemailLoader, with one detail page per opened voicemail pushed above it. VoicemailLoader
 * writes the shared voicemails, loading, top and rows fields. Each detail page owns the Player,
 * which is stopped when another voicemail opens, when the stack pops to depth 1, or on dispose.
 * Spam and delete post through the inner Action and finish in ActionDone.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/** Voicemail tab: the list of voicemails and a page for each one. */
public final class VoicemailScreen extends Screen {
    public final ArrayList<JSONObject> voicemails = new ArrayList<>();
    public final UndoBar undo;
    /**
     * True from reload until VoicemailLoader.done runs; while it is set, further reload calls
     * return at once, so repeated refreshes do not stack requests.
     */
    public boolean loading;

    /** Player of the open voicemail; stopped when another one is opened or
     *  the page is left. */
    public Player player;

    public Ui.Page list;
    public LinearLayout top;
    public LinearLayout rows;

    public VoicemailScreen(MainActivity activity) {
        super(activity);
        undo = new UndoBar(activity, null);
        root.addView((LinearLayout) undo.view);
    }

    @Override public void open(boolean reselect) {
        undo.refresh();
        // Rebuilds on first open, when the tab is reselected, or when stale() returns true.
        if (list == null || reselect || stale()) {
            if (reselect) {
                // back to the list
                while (back()) {}
            }
            reload();
        }
    }

    @Override public void poppedTo(int depth) {
        // Popping to depth 1 stops and releases the player of the page that was just left.
        if (depth == 1 && player != null) {
            player.stop();
            player = null;
        }
    }

    @Override public void closed() {
        ((LinearLayout) undo.view).removeCallbacks((Runnable) undo.tick);
        // Closing the tab only pauses playback; dispose goes further and stops it.
        if (player != null) player.pause();
    }

    @Override public void dispose() {
        closed();
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public void reload() {
        if (loading) return;
        loading = true;
        // The list page and its two containers are built on the first reload only and reused after
        // that, so top and rows are null until then.
        if (list == null) {
            list = listPage(R.string.tab_voicemail, this::reload);
            top = new LinearLayout(a);
            top.setOrientation(LinearLayout.VERTICAL);
            Ui.add(list.column, top, 12);
            rows = new LinearLayout(a);
            rows.setOrientation(LinearLayout.VERTICAL);
            Ui.add(list.column, rows, 4);
            first(list.scroll);
        }
        top.removeAllViews();
        // The loading indicator appears only when nothing is listed yet; otherwise the old rows
        // stay visible until done replaces them.
        if (voicemails.isEmpty()) top.addView(Ui.loading(a));

        // Two separate VoicemailLoader instances serve as the task and the completion callback;
        // each holds only this screen.
        MemberApi.run(a, new VoicemailLoader(this), new VoicemailLoader(this));
    }

    public void openVoicemail(JSONObject voicemail, String note) {
        if (player != null) player.stop();
        String id = str(voicemail, "id");

        Ui.Page page = Ui.page(a);
        LinearLayout header = Ui.card(a, R.color.nx_card);
        TextView title = Ui.title(a, str(voicemail, "caller_text"));
        title.setTextIsSelectable(true);
        header.addView(title);
        Ui.add(header, Ui.mute(a, when(a, num(voicemail, "at"))), 4);
        player = new Player(a, id, (int) num(voicemail, "seconds"), R.string.play);
        Ui.add(header, player.view, 14);
        page.column.addView(header);

        // Holds the outcome of the buttons below.
        LinearLayout result = new LinearLayout(a);
        result.setOrientation(LinearLayout.VERTICAL);
        Ui.add(page.column, result, 12);
        // A note, such as the message CorrectCall passes back, shows as a banner in the result
        // area above the buttons.
        if (note != null && !note.isEmpty()) {
            result.addView(Ui.banner(a, note, false));
        }

        LinearLayout body = Ui.card(a, R.color.nx_card);
        body.addView(Ui.heading(a, a.getString(R.string.message)));
        String words = str(voicemail, "transcript");
        TextView said =
                words.isEmpty()
                        ? Ui.mute(a, a.getString(R.string.no_words))
                        : Ui.body(a, words);
        said.setTextIsSelectable(!words.isEmpty());
        Ui.add(body, said, 8);
        Ui.add(page.column, body, 14);

        String summary = str(voicemail, "summary");
        if (!summary.isEmpty()) {
            LinearLayout card = Ui.card(a, R.color.nx_card);
            card.addView(Ui.heading(a, a.getString(R.string.summary)));
            Ui.add(card, Ui.body(a, summary), 8);
            Ui.add(page.column, card, 14);
        }

        // Spam is only offered for callers that are not in the contacts.
        ArrayList buttons = new ArrayList();
        // A voicemail whose number resolves to a contact name never gets a spam button, even when
        // the server allows it.
        boolean named = !Phone.contactName(a, str(voicemail, "number")).isEmpty();
        if (voicemail.optBoolean("can_mark_spam") && !named) {
            buttons.add(
                    Ui.button(
                            a,
                            a.getString(R.string.spam_button),
                            3,
                            true,
                            v -> new Action(id, result, buttons, false).act()));
        }
        // Delete always asks first; the confirm handler gets the same result area and button list,
        // and cancel just clears the dialog field.
        buttons.add(
                Ui.button(
                        a,
                        a.getString(R.string.delete),
                        3,
                        true,
                        v -> a.showDialog(new AlertDialog.Builder(a).setMessage(R.string.delete_voicemail_question)
                                .setPositiveButton(R.string.delete,
                                        new ConfirmDialogClick(this, voicemail, result, buttons))
                                .setNegativeButton(R.string.cancel, (d, w) -> a.dialog = null))));
        for (Object b : buttons) Ui.add(page.column, (Button) b, 12);
        Ui.add(
                page.column,
                Ui.link(
                        a,
                        a.getString(R.string.back_to_voicemail),
                        v -> back()),
                16);
        push(page.scroll);
    }

    /** Marks the voicemail as spam or deletes it. */
    private final class Action {
        private final String id;
        private final ViewGroup result;
        private final java.util.List buttons;
        private final boolean delete;

        Action(String id, ViewGroup result, ArrayList buttons, boolean delete) {
            this.id = id;
            this.result = result;
            this.buttons = buttons;
            this.delete = delete;
        }

        void act() {
            // All page buttons stay disabled until ActionDone re-enables them, so a second tap
            // cannot send a duplicate request.
            for (Object b : buttons) ((Button) b).setEnabled(false);
            result.removeAllViews();

            MemberApi.run(a, new MemberApi.Task() {
                @Override public Object run() throws MemberApi.Problem {
                    // The body holds only call_id, sent to calls/delete or calls/spam depending on
                    // delete.
                    return MemberApi.post(
                            a,
                            delete ? "calls/delete" : "calls/spam",
                            new JSONObject(Collections.singletonMap("call_id", id)));
                }
            }, new ActionDone(VoicemailScreen.this, buttons, result, delete));
        }
    }
}
