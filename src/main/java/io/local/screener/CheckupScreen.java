/*
 * Shows the server's checkup list as cards, each with a state glyph and colour and, where the
 * server names a known screen, a button into setup or the permissions walk, plus a local setup
 * card and a server-test card. open builds the page once, then reloads or just redraws. load and
 * the test button each start one background request and redraw when it answers. draw always
 * rebuilds body from the fields checkup, problem, notice, loading and testing, so changing one of
 * those and calling draw is how the view is kept current.
 */
package io.local.screener;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

// "Am I set up?": lists the checkup items from the server and can run a test.
public final class CheckupScreen extends Screen {
    public Ui.Page page;
    public LinearLayout body;
    public JSONObject checkup;          // last one loaded. may be stale
    public boolean loading, testing;
    public String notice;               // message from the last test
    public MemberApi.Problem problem;

    public CheckupScreen(MainActivity context) {
        super(context);
    }

    @Override
    public final void open(boolean fresh) {
        // The page and body are built only on the first open and reused after that, so draw must
        // not run before open has run once.
        if (page == null) {
            page = listPage(R.string.am_i_set_up, this::load);
            body = column();
            Ui.add(page.column, body, 12);
            first(page.scroll);
        }
        // reopen -> SHOW what we have, again. fetch only when there is
        // nothing, a refresh was asked, or it is old enough not to trust.
        if (checkup == null || fresh || stale()) load();
        else draw();
    }

    public final void load() {
        // A load already in flight makes later calls, such as a refresh, return at once; they are
        // dropped, not queued.
        if (loading) return;
        loading = true;
        // Drawing before the request lets the loading indicator show while no checkup has arrived
        // yet.
        draw();
        MemberApi.run(activity, new MemberApi.Task() {
            @Override public Object run() throws MemberApi.Problem {
                return MemberApi.get(activity, "checkup");
            }
        }, (data, problem) -> {
            JSONObject result = (JSONObject) data;
            loading = false;
            // On failure the older checkup is kept and drawn under the problem view, and
            // markLoaded is called only when a fetch succeeds.
            if (problem != null) { this.problem = problem; }
            else { this.problem = null; this.checkup = result; markLoaded(); }
            draw();
        });
    }

    public final void draw() {
        // Everything is re-added in a fixed order: problem, notice, item cards, the local setup
        // card, then the test card.
        body.removeAllViews();

        if (problem != null) {
            Ui.add(body, problemView(problem, this::load), 0);
        }

        if (notice != null && !notice.isEmpty()) {
            Ui.add(body, Ui.banner(activity, notice, false), 12);
        }

        // Without any checkup only the problem, the notice and, while loading, a spinner can show,
        // because the rest reads checkup.
        if (checkup == null) {
            if (loading) Ui.add(body, Ui.loading(activity), 12);
            return;
        }

        boolean needsPermissions = false;
        JSONArray items = checkup.optJSONArray("items");
        // A missing "items" array skips the loop, and entries that are not objects are passed
        // over.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = Ui.card(activity, tone(str(item, "state")));
            // "bad" gets a cross and "warn" gets "! "; any other state, unknown ones included,
            // gets a check mark.
            String glyph = state(item).equals("bad") ? "\u2715 "
                    : state(item).equals("warn") ? "! " : "\u2713 ";
            View title = Ui.text(activity, glyph + str(item, "title"), 19,
                    Ui.sansBold(activity), color(state(item)));
            title.setAccessibilityHeading(true);
            card.addView(title);
            String fact = str(item, "detail");
            if (!fact.isEmpty()) Ui.add(card, Ui.body(activity, fact), 6);
            String where = str(item, "screen");
            String button = str(item, "button");
            if (!button.isEmpty()) {
                // The item's "screen" value picks the action. An unrecognised value leaves go
                // null, so no button is added even though the button text is set.
                Runnable go = where.equals("setup") ? () -> activity.openSetup(SetupScreen.WALK)
                        : where.equals("setup_forward") ? () -> activity.openSetup(SetupScreen.FORWARDING)
                        : where.equals("contacts") || where.equals("permissions")
                                ? () -> {
                                    activity.permissionsOnly = true;
                                    Lang.startWalk(activity);
                                    activity.goOn();
                                } : null;
                if (go != null)
                    Ui.add(card, Ui.button(activity, button, 1, true, v -> go.run()), 12);
            }
            Ui.add(body, card, 12);
            // Only a "permissions" item that has a button sets this; a "contacts" item does not,
            // even though it opens the same walk.
            if (str(item, "screen").equals("permissions") && !str(item, "button").isEmpty())
                needsPermissions = true;
        }

        if (!needsPermissions) {
            Rules.Setup status = activity.setup();
            // Battery counts as done when granted or when never asked: battery false with
            // batteryAsked false still passes, while batteryAsked true needs battery true.
            boolean done = status.contacts && status.callLog && status.role
                    && status.alerts
                    && (status.battery || !status.batteryAsked);
            if (!done) {
                LinearLayout card = Ui.card(activity, R.color.nx_warn_soft);
                card.addView(Ui.label(activity, activity.getString(R.string.this_phone_needs_ok)));
                Ui.add(card, Ui.button(activity, activity.getString(R.string.finish_setup), 1, true, v -> {
                    activity.permissionsOnly = true;
                    Lang.startWalk(activity);
                    activity.goOn();
                }), 12);
                Ui.add(body, card, 12);
            }
        }

        // Runs the server-side test; its message becomes the notice.
        if (checkup.optBoolean("can_test")) {
            LinearLayout card = Ui.card(activity, R.color.nx_card);
            Ui.add(card, Ui.mute(activity,
                    Helpers.addHeadingThenString(activity, R.string.test_it_now, activity, card, R.string.test_it_now_why)), 6);
            View run = Ui.button(activity, activity.getString(R.string.run_the_test), 2, true, v -> {
                // Taps during a running test are ignored. notice and problem are cleared and drawn
                // first so the old result disappears before the new one arrives.
                if (testing) return;
                testing = true;
                notice = null;
                problem = null;
                draw();
                MemberApi.run(activity, new MemberApi.Task() {
                    @Override
                    public Object run() throws MemberApi.Problem {
                        return MemberApi.call(activity, "POST", "checkup/test",
                                new JSONObject());
                    }
                }, (data, error) -> {
                    JSONObject result = (JSONObject) data;
                    testing = false;
                    // Since both were cleared at the start, a success leaves only the new message
                    // and a failure leaves only the problem.
                    if (error != null) problem = error;
                    else notice = str(result, "message");
                    draw();
                    // Posting the scroll lets it run after the rebuilt views are laid out, so the
                    // notice or problem at the top comes into view.
                    page.scroll.post(() -> page.scroll.smoothScrollTo(0, 0));
                });
            });
            // draw rebuilds this button on every redraw, so it stays disabled while a test is out
            // and is enabled again by the redraw after it answers.
            run.setEnabled(!testing);
            Ui.add(card, run, 12);
            Ui.add(body, card, 14);
        }
    }

    /**
     * The same state strings as the glyph: "bad" and "warn" get their own colours, and anything
     * else uses the plain card colour.
     */
    private int tone(String state) { return state.equals("bad") ? R.color.nx_bad_soft : state.equals("warn") ? R.color.nx_warn_soft : R.color.nx_card; }
    private String state(JSONObject item) { return str(item, "state"); }
    private int color(String state) { return state.equals("bad") ? R.color.nx_bad : state.equals("warn") ? R.color.nx_warn : R.color.nx_ok; }
}
