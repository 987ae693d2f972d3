package io.local.screener;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The call log. Tapping a call opens it on its own page, with the caller, when it came, the summary, why it was
 * treated the way it was, what the caller said and what happened, plus a voicemail recording to play, if there is
 * one. The call can be marked as spam or not spam, or a name put to its number.
 */
public final class CallsScreen extends Screen {
    /**
     * Every call shown, across all pages loaded so far, in the order the server sent them. add()
     * keeps the ids unique.
     */
    public final ArrayList<JSONObject> calls = new ArrayList<>();
    /**
     * Maps a number to whether it is in the contacts. It is cleared on every drawRows, so an
     * edited contact shows on the next redraw.
     */
    public final HashMap<String, Boolean> contactCache = new HashMap<>();
    public final UndoBar undo;

    public Ui.Page list;
    public LinearLayout top;
    public LinearLayout chips;
    public LinearLayout rows;
    public LinearLayout moreProblem;
    public Button more;
    public Player player;

    /**
     * loading guards the first page and loadingMore the later ones. Each stops a second request of
     * its kind while one is out.
     */
    public boolean loading;
    public boolean loadingMore;
    /**
     * The filter sent to the server. choose() holds it to one of Rules.CALL_FILTERS; any other
     * value falls back to "all".
     */
    public String show = "all";
    /**
     * Offset of the next page, or null when the server reports none. Null means no "show more"
     * button is drawn.
     */
    public Integer nextOffset;
    /** The call open on its own page, so a refresh can find it again. */
    public String openId;
    /**
     * Confirmation shown on the open call page, kept so that a refresh which reopens the call
     * shows it again.
     */
    public String notice;

    public CallsScreen(MainActivity activity) {
        super(activity);
        // Undo clears the notice first, so the reopened call does not show a confirmation for a
        // change just undone.
        undo = new UndoBar(activity, () -> {
            notice = null;
            reload();
        });
        root.addView((LinearLayout) undo.view);
    }

    @Override
    public void open(boolean activate) {
        undo.refresh();
        // The views are built on first open. A tab activation or a stale list also refetches.
        if (list == null || activate || stale()) {
            // Activating the tab pops every pushed page until back() reports nothing left, so the
            // list is on top.
            if (activate) while (back()) { }
            reload();
        }
    }

    @Override
    public void closed() {
        // Stops the undo bar's timer. The recording is paused, not stopped, so it can go on when
        // the screen returns.
        ((LinearLayout) undo.view).removeCallbacks((Runnable) undo.tick);
        if (player != null) player.pause();
    }

    @Override
    public void poppedTo(int offset) {
        // Popping to offset 1 drops the call page for good. Clearing openId stops a later refresh
        // from reopening it.
        if (offset == 1) {
            if (player != null) player.stop();
            player = null;
            openId = null;
            notice = null;
        }
    }

    @Override
    public void dispose() {
        // closed() only pauses the recording; dispose also stops and drops the player.
        closed();
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public void reload() {
        // While a refresh is in flight, another call is dropped, not queued. The callback's filter
        // check below catches a filter changed in the meantime.
        if (loading) return;
        loading = true;
        if (list == null) {
            list = listPage(R.string.tab_calls, () -> reload());
            top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.VERTICAL);
            chips = new LinearLayout(activity);
            chips.setOrientation(LinearLayout.VERTICAL);
            chips.setContentDescription(activity.getString(R.string.calls_show));
            Ui.add(list.column, chips, 12);
            drawChips();
            // The refresh and its error message, below the filters.
            Ui.add(list.column, top, 12);
            rows = new LinearLayout(activity);
            rows.setOrientation(LinearLayout.VERTICAL);
            Ui.add(list.column, rows, 4);
            first(list.scroll);
        }
        // Clear the status slot before each refresh.
        top.removeAllViews();
        // The spinner shows only when nothing is listed yet. Calls already shown stay visible
        // during a refresh.
        if (calls.isEmpty()) top.addView(Ui.loading(activity));
        String asked = show;
        MemberApi.run(activity, () -> MemberApi.get(activity, "calls?offset=0&limit=50&show=" + asked),
                (o, problem) -> {
                    loading = false;
                    // The answer is for a filter no longer chosen, so it is dropped and the
                    // current filter fetched. This is also how a choose() made mid-load gets its
                    // fetch, since reload() returned early then.
                    if (!asked.equals(show)) {
                        reload();
                        return;
                    }
                    top.removeAllViews();
                    if (problem != null) {
                        top.addView(problemView(problem, CallsScreen.this::reload));
                        return;
                    }
                    JSONObject body = (JSONObject) o;
                    markLoaded();
                    // A full refresh replaces the list and restarts paging, dropping any later
                    // pages loaded before.
                    calls.clear();
                    add(body.optJSONArray("calls"));
                    nextOffset = body.isNull("next_offset") ? null : body.optInt("next_offset");
                    drawRows();
                    // A call open on its own page is opened again from the fresh list.
                    if (openId != null && stack.size() > 1) {
                        // Read before back(), since popping to the list clears notice in poppedTo.
                        String openNotice = notice;
                        for (JSONObject c : calls) {
                            if (openId.equals(str(c, "id"))) {
                                // The stale page is popped and one built from the fresh data
                                // pushed in its place, so the stack depth is unchanged.
                                back();
                                openCall(c, openNotice);
                                break;
                            }
                        }
                    }
                });
    }

    /** Draws the filter choice above the calls. */
    public void drawChips() {
        chips.removeAllViews();
        // Rules.CALL_FILTERS must have no more entries than these labels, in the same order.
        int[] labels = {R.string.chip_all, R.string.chip_blocked, R.string.chip_rang, R.string.chip_messages};
        LinearLayout row = null;
        for (int i = 0; i < Rules.CALL_FILTERS.length; i++) {
            final String filter = Rules.CALL_FILTERS[i];
            if (i % 2 == 0) {
                // Two filters to a row.
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                Ui.add(chips, row, i == 0 ? 0 : 8);
            }
            boolean on = filter.equals(show);
            Button b = Ui.button(activity, activity.getString(labels[i]), on ? 1 : 2,
                    false, v -> choose(filter));
            b.setSelected(on);
            // Width 0 with weight 1 splits each row into equal halves, and the left chip gets an 8
            // dp gap. With an odd count, the last chip fills half a row.
            LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i % 2 == 0) slot.rightMargin = Ui.dp(activity, 8);
            row.addView(b, slot);
        }
    }

    public void choose(String filter) {
        // List and paging are cleared so nothing from the old filter shows under the new chip.
        show = !Arrays.asList(Rules.CALL_FILTERS).contains(filter) ? "all" : filter;
        calls.clear();
        nextOffset = null;
        drawChips();
        rows.removeAllViews();
        reload();
    }

    /** Redraw only the rows — a name or verdict may have changed since they were built. */
    public void drawRows() {
        rows.removeAllViews();
        // Contacts are looked up again on every redraw.
        contactCache.clear();
        // An empty filtered list offers a way back to all calls, not the test call.
        if (calls.isEmpty() && !"all".equals(show)) {
            rows.addView(Ui.mute(activity, activity.getString(R.string.filter_empty)));
            Ui.add(rows, Ui.link(activity, activity.getString(R.string.filter_show_all),
                    v -> choose("all")), 8);
            return;
        }
        if (calls.isEmpty()) {
            rows.addView(Ui.mute(activity, activity.getString(R.string.no_calls)));
            // Offer a test call until one has passed.
            final LinearLayout holder = rows;
            if (!Lang.p(activity).getBoolean("testPassed", false)) {
                Ui.add(holder, Ui.button(activity, activity.getString(R.string.make_test_call), 2, true,
                        new ScreenClick(this, 2)), 14);
            }
            return;
        }
        for (JSONObject c : calls) {
            LinearLayout each = Ui.card(activity, R.color.nx_card);
            each.addView(Ui.bold(activity, str(c, "caller_text")));
            LinearLayout tag = Ui.adaptiveRow(activity);
            boolean hasTag = !str(c, "tag").isEmpty();
            // Contacts are looked up only for calls with a tag, since only the badge depends on
            // it.
            boolean known = hasTag && knownName(c);
            // No spam badge on a caller saved in the contacts.
            if (hasTag && !(known && "spam".equals(str(c, "label")))) {
                tag.addView(Ui.tag(activity, str(c, "tag"), str(c, "label")), Ui.rowItem(tag));
            }
            tag.addView(Ui.mute(activity, when(activity, num(c, "at"))));
            Ui.add(each, tag, 6);
            if (!str(c, "summary").isEmpty()) {
                TextView summary = Ui.body(activity, str(c, "summary"));
                summary.setMaxLines(3);
                summary.setEllipsize(TextUtils.TruncateAt.END);
                Ui.add(each, summary, 6);
            }
            each.setClickable(true);
            each.setFocusable(true);
            TypedValue ripple = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            each.setForeground(activity.getDrawable(ripple.resourceId));
            each.setOnClickListener(ignored -> openCall(c, null));
            Ui.add(rows, each, 10);
        }
        // "more" and moreProblem are rebuilt on every redraw, and loadMore works on whichever was
        // built last.
        if (nextOffset != null) {
            more = Ui.button(activity, activity.getString(R.string.show_more), 2, true, v -> loadMore());
            Ui.add(rows, more, 14);
            moreProblem = new LinearLayout(activity);
            moreProblem.setOrientation(LinearLayout.VERTICAL);
            Ui.add(rows, moreProblem, 10);
        }
    }

    /** Another page, after what is shown. A failure leaves what is there, with a retry, rather than clearing it. */
    public void loadMore() {
        if (nextOffset == null || loadingMore) return;
        loadingMore = true;
        more.setEnabled(false);
        moreProblem.removeAllViews();
        // Offset and filter are captured now, so the request and the check in its answer use the
        // values at tap time.
        int offset = nextOffset;
        String asked = show;
        MemberApi.run(activity, () -> MemberApi.get(activity, "calls?offset=" + offset + "&limit=50&show=" + asked),
                (o, problem) -> {
            loadingMore = false;
            // A page for an old filter is dropped. choose() has already reset the list, and
            // loadingMore is released either way.
            if (!asked.equals(show)) return;
            if (problem != null) {
                more.setEnabled(true);
                moreProblem.addView(problemView(problem, () -> loadMore()));
                reveal(moreProblem);
                return;
            }
            JSONObject body = (JSONObject) o;
            // Appended to what is shown. A call already held from an earlier page is skipped.
            add(body.optJSONArray("calls"));
            nextOffset = body.isNull("next_offset") ? null : body.optInt("next_offset");
            drawRows();
        });
    }

    public void add(JSONArray page) {
        // A missing "calls" array adds nothing.
        if (page == null) return;
        // Skip calls already held, by id.
        HashSet<String> seen = new HashSet<>();
        for (JSONObject c : calls) seen.add(str(c, "id"));
        for (int i = 0; i < page.length(); i++) {
            JSONObject c = page.optJSONObject(i);
            if (c != null && seen.add(str(c, "id"))) calls.add(c);
        }
    }

    // -------------------------------------------------- A call, on its own page

    public void openCall(JSONObject c, String confirmation) {
        // Only one recording at a time: the previous page's player stops before a new page is
        // built.
        if (player != null) {
            player.stop();
            player = null;
        }
        openId = str(c, "id");
        String done = confirmation;
        notice = done;

        Ui.Page p = Ui.page(activity);
        LinearLayout column = p.column;

        // The caller and when the call came, at the head.
        LinearLayout card = Ui.card(activity, R.color.nx_card);
        TextView who = Ui.title(activity, str(c, "caller_text"));
        who.setTextIsSelectable(true);
        card.addView(who);
        Ui.add(card, Ui.mute(activity, when(activity, num(c, "at"))), 4);
        // Reason and outcome, as in the list.
        LinearLayout tag = Ui.adaptiveRow(activity);
        // A fresh contact lookup here, not through contactCache.
        boolean known = !Phone.contactName(activity, str(c, "number")).isEmpty();
        boolean hasTag = !str(c, "tag").isEmpty();
        // No spam badge on a caller saved in the contacts.
        if (hasTag && !(known && "spam".equals(str(c, "label")))) {
            tag.addView(Ui.tag(activity, str(c, "tag"), str(c, "label")), Ui.rowItem(tag));
        }
        String outcome = str(c, "outcome_text");
        if (!outcome.isEmpty()) tag.addView(Ui.body(activity, outcome));
        if (tag.getChildCount() > 0) Ui.add(card, tag, 8);
        column.addView(card);

        // The notice and any progress go between the header and the explanation.
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        Ui.add(column, actions, 12);
        // An empty notice shows no banner, the same as null.
        if (done != null && !done.isEmpty()) actions.addView(Ui.banner(activity, done, false));

        textCard(column, R.string.summary, str(c, "summary"));
        textCard(column, R.string.why, str(c, "reason"));
        textCard(column, R.string.what_they_said, str(c, "speech"));

        // A recording, to hear it over rather than read about it.
        String vm = str(c, "voicemail_id");
        if (!vm.isEmpty()) {
            LinearLayout recording = Ui.card(activity, R.color.nx_card);
            recording.addView(Ui.heading(activity, activity.getString(R.string.tab_voicemail)));
            // The player is kept on the screen so that closed() can pause it, and poppedTo and
            // dispose can stop it.
            player = new Player(activity, vm, (int) num(c, "voicemail_seconds"), R.string.play_voicemail);
            Ui.add(recording, player.view, 10);
            Ui.add(column, recording, 14);
        }

        LinearLayout mark = new LinearLayout(activity);
        mark.setOrientation(LinearLayout.VERTICAL);
        ArrayList<Button> buttons = new ArrayList<>();
        if (c.optBoolean("can_mark_not_spam")) {
            Button realCall = Ui.button(activity, activity.getString(R.string.not_spam_button),
                    1, true, v -> mark(c, "real", actions, buttons));
            buttons.add(realCall);
        }
        // Never offered for a caller saved in the contacts.
        if (c.optBoolean("can_mark_spam") && !known) {
            buttons.add(Ui.button(activity, activity.getString(c.optBoolean("withheld")
                            ? R.string.spam_button_hidden : R.string.spam_button),
                    3, true, v -> mark(c, "spam", actions, buttons)));
        }
        // Naming needs a number.
        final String number = str(c, "number");
        if (c.optBoolean("can_name") && !number.isEmpty()) {
            buttons.add(Ui.button(activity, activity.getString(R.string.name_number), 2,
                    true, new NameNumberClick(this, number, c, actions, 1)));
        }
        for (Button button : buttons) Ui.add(mark, button, 12);
        // No empty card when there is nothing left to do.
        if (mark.getChildCount() > 0) Ui.add(column, mark, 6);

        // Back to the list.
        Ui.add(column, Ui.link(activity, activity.getString(R.string.back_to_calls), v -> back()), 16);

        push(p.scroll);
    }

    public void saveName(String number, String name, LinearLayout actions) {
        // The dialog reference is cleared first, as the name dialog has closed.
        activity.dialog = null;
        // The spinner takes the place of any earlier notice in the page's action slot.
        actions.removeAllViews();
        actions.addView(Ui.spinner(activity));
        reveal(actions);
        JSONObject body = new JSONObject();
        try {
            body.put("number", number).put("name", name);
        } catch (Exception boxed) {
            // Unreachable: both are strings.
        }
        MemberApi.run(activity, () -> MemberApi.post(activity, "calls/name", body),
                new ScreenCallback(this, actions, 10));
    }

    /** Mark a call by hand as real or spam. */
    public void mark(JSONObject c, String should, LinearLayout actions, ArrayList<Button> buttons) {
        // Buttons stay disabled while the request is out.
        for (Button button : buttons) button.setEnabled(false);
        actions.removeAllViews();
        actions.addView(Ui.spinner(activity));
        reveal(actions);
        MainActivity activity = this.activity;
        JSONObject body = new JSONObject();
        try {
            body.put("from", "calls").put("call_id", str(c, "id")).put("should", should);
        } catch (Exception boxed) {
            // Unreachable: all strings.
        }
        MemberApi.run(activity, () -> MemberApi.post(activity, "calls/correct", body),
                new SetupCallback(this, buttons, actions, 6));
    }

    public void textCard(LinearLayout column, int label, String value) {
        // An empty value gives no card at all.
        if (value.isEmpty()) return;
        LinearLayout card = Ui.card(activity, R.color.nx_card);
        card.addView(Ui.heading(activity, activity.getString(label)));
        TextView text = Ui.body(activity, value);
        text.setTextIsSelectable(true);
        Ui.add(card, text, 8);
        Ui.add(column, card, 14);
    }

    // ----------------------------------------------------- Contact knowledge

    /** Whether the call's number is saved in the contacts, cached until the rows are drawn again. */
    private boolean knownName(JSONObject call) {
        String number = str(call, "number");
        // A withheld or missing number never counts as known.
        if (number.isEmpty()) return false;
        Boolean cached = contactCache.get(number);
        if (cached == null) {
            cached = !Phone.contactName(activity, number).isEmpty();
            contactCache.put(number, cached);
        }
        return cached;
    }
}
