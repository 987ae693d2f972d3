package io.local.screener;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The guided setup. Three modes: walking the setup steps, setting up forwarding, or making a
 *  test call. One thing at a time, a next button, and always a way out. */
public final class SetupScreen extends Screen {

    /** What this screen is for. */
    static final int WALK = 1;
    static final int FORWARDING = 2;
    static final int TEST = 3;

    /**
     * Fixed for the screen's life. draw, autoTest and forwardCard all branch on it.
     */
    public final int mode;

    /**
     * Built on the first open and reused after that. draw returns early while body is still null.
     */
    public Ui.Page page;
    public LinearLayout body;

    public JSONObject setup;
    // At most one automatic test call while the screen stays open.
    public boolean autoTestTried;
    /**
     * loading guards the GET in load and working guards every POST in send. The poll skips a round
     * while either one is set, and working also disables the buttons.
     */
    public boolean loading;
    public boolean working;
    /**
     * Cleared in closed. The poll, autoTest and the delayed did-it-work check all stop once it is
     * false.
     */
    public boolean open;
    /**
     * Banner text from the last request the member started. It is cleared when a new request
     * starts and when a waiting test stops waiting.
     */
    public String notice;
    public MemberApi.Problem problem;
    // The member dialed a carrier code; when they come back, ask whether it worked.
    public boolean dialed;
    // The wizard remembers the one code it is on: next steps walk the codes in order.
    public boolean askBack;
    /**
     * Zero-based position in codes(). It only counts while it is below codes().length() and
     * codesDone is false.
     */
    public int codeIndex;
    public boolean codesDone;
    // The forwarding codes last taken, to notice when they change.
    public String codesSeen = "";

    /** --- Lifecycle: load once, poll while waiting, draw. */

    public SetupScreen(MainActivity activity, int mode) {
        super(activity);
        this.mode = mode;
    }

    @Override
    public final void open(boolean force) {
        open = true;
        if (page == null) {
            int title = mode == TEST ? R.string.make_test_call : R.string.setup_guide;
            page = listPage(title, () -> load(true));
            body = column();
            Ui.add(page.column, body, 12);
            first(page.scroll);
        }

        if (dialed) {
            // They just used a carrier code outside the app; ask whether it worked.
            dialed = false;
            askBack = true;
        }

        // Once setup has loaded, a revisit redraws it unless it is stale or a reload is asked for.
        if (setup == null || force || stale()) load(false); else draw();
        // The poll is rearmed on both paths. schedulePoll stops it itself unless a test is
        // waiting.
        schedulePoll();
    }

    @Override
    public final void closed() {
        open = false;
        // Cancels a queued poll. A poll already in flight still lands, but it rearms nothing
        // because open is false.
        root.removeCallbacks(poll);
        // Reset so the next visit may start one automatic test call again.
        autoTestTried = false;
    }

    public final void schedulePoll() {
        // Always clears first, so at most one poll is ever queued.
        root.removeCallbacks(poll);
        // Polls only while the screen is open, a snapshot is held and the test state is "waiting".
        if (!open || setup == null || !"waiting".equals(str(setup.optJSONObject("test"), "state"))) return;
        // Remote config can retune how often this polls.
        long every = AppConfig.seconds(AppConfig.get(a), "setup_poll_seconds", AppConfig.SETUP_POLL);
        // Converts seconds to milliseconds: a setting of 5 posts the next poll after 5000 ms.
        root.postDelayed(poll, every * 1000);
    }

    // Starts the test call by itself once the member reaches the test, if remote content allows it.
    public final void autoTest() {
        if (autoTestTried || working || !open || setup == null || !setup.optBoolean("live")) return;
        if (!AppContent.on(a, "auto_test_call")) return;
        JSONObject guide = setup.optJSONObject("guide"), test = setup.optJSONObject("test");
        // Only on the test screen, or on the walk's current test step.
        if (mode != TEST && (mode != WALK || guide == null || guide.optBoolean("done") ||
                !"test".equals(str(guide, "step_id")))) return;
        // Only when no test has run yet and the server says one can start.
        if (test == null || !"none".equals(str(test, "state")) || !test.optBoolean("can_start")) return;
        // Set before sending, so a failed automatic call is not tried again until the screen
        // closes.
        autoTestTried = true;
        // With test set to true, a failure shows no problem, no notice and no scroll.
        send("setup/test-call", new JSONObject(), true);
    }

    public final void load(boolean soon) {
        // A second load while one is in flight is dropped, not queued.
        if (loading) return;
        loading = true;
        // The spinner shows only on a first load or a reload the member asked for. A background
        // refresh keeps the current view.
        if (setup == null || soon) draw();
        MemberApi.run(a, () -> MemberApi.get(a, "setup"), (json, problem) -> {
            loading = false;
            // On failure the last snapshot stays, and the problem banner is drawn above it.
            if (problem != null) this.problem = problem; else {
                this.problem = null;
                take((JSONObject) json);
                markLoaded();
            }
            draw();
            schedulePoll();
            // Every load, whether it failed or not, gives the poll and the automatic test a chance
            // to run.
            autoTest();
        });
    }

    public final Runnable poll = () -> {
        // Skips this round. schedulePoll rearms it only while the screen is still open.
        if (!open || working || loading) { schedulePoll(); return; }
        MemberApi.run(a, () -> MemberApi.get(a, "setup"), (json, problem) -> {
            // If a POST started while this GET was out, this result is dropped; the POST's
            // response brings the newer state.
            if (problem == null && !working) {
                take((JSONObject) json);
                draw();
            }
            schedulePoll();
        });
    };

    /** Keeps a new setup snapshot, and starts the codes over when the forwarding codes changed. */
    public final void take(JSONObject next) {
        // The test just stopped waiting: drop the notice left from before.
        if (setup != null && "waiting".equals(str(setup.optJSONObject("test"), "state")) &&
                !"waiting".equals(str(next.optJSONObject("test"), "state"))) notice = null;
        setup = next;
        // Codes are compared by their JSON text, so any change in content or order restarts the
        // walk through them.
        String now = codes().toString();
        // Same codes: the wizard position and any pending question survive the refresh.
        if (now.equals(codesSeen)) return;
        codesSeen = now;
        // New codes: back to the first one, with no dial or question pending.
        codeIndex = 0;
        codesDone = false;
        askBack = false;
        dialed = false;
    }

    // The forwarding codes to dial, in order; empty when there are none.
    public final JSONArray codes() {
        // Tolerates a missing level at each step, so callers can check length() without a null
        // test.
        JSONObject forwarding = setup == null ? null : setup.optJSONObject("forwarding");
        JSONArray steps = forwarding == null ? null : forwarding.optJSONArray("steps");
        return steps == null ? new JSONArray() : steps;
    }

    /** --- Drawing. */

    public final void draw() {
        // Before the page is built there is nothing to draw into.
        if (body == null) return;
        // Rebuilds every view from the fields each time, so views carry no state of their own.
        body.removeAllViews();
        if (problem != null) Ui.add(body, problemView(problem, () -> load(true)), 0);
        if (notice != null && !notice.isEmpty()) Ui.add(body, Ui.banner(a, notice, false), 12);

        if (setup == null) {
            // With no snapshot yet, only the problem banner or a spinner shows.
            if (loading) Ui.add(body, Ui.loading(a), 12);
            return;
        }

        // A number still being set up cannot be walked yet.
        if (!setup.optBoolean("live")) {
            LinearLayout notReady = Ui.card(a, R.color.nx_warn_soft);
            Ui.add(notReady, Ui.body(a, Helpers.addHeadingThenString(a, R.string.number_on_its_way, a,
                    notReady, R.string.number_being_set_up)), 6);
            Ui.add(body, notReady, 12);
            // This returns before the checkup link is added, so a number that is not live shows
            // only this card.
            return;
        } else if (mode == TEST) {
            // Only the test: no steps.
            Ui.add(body, testCard(), 12);
        } else if (mode == FORWARDING) {
            // Forwarding only, with the test beneath it.
            Ui.add(body, forwardCard(), 12);
            Ui.add(body, testCard(), 14);
        } else {
        // The walk shows either the finished card or the current step with its navigation.
        JSONObject guide = setup.optJSONObject("guide");
        if (guide != null && guide.optBoolean("done")) {
            // All set. If calls are not reaching Nexus, say so and offer to turn forwarding back on.
            boolean proof = !"not_reaching".equals(str(setup, "state"));
            LinearLayout card = Ui.card(a, R.color.nx_ok_soft);
            card.addView(Ui.heading(a, "✓ " + a.getString(R.string.all_set_up)));
            Ui.add(card, Ui.body(a, a.getString(proof ? R.string.nexus_answers : R.string.all_set_but_not_reaching)), 6);
            if (!proof) {
                Ui.add(card, button(R.string.turn_back_on, true, v -> a.openSetup(FORWARDING)), 12);
            }
            Ui.add(card, button(R.string.steps_again, false, v -> move("restart")), 12);
            Ui.add(body, card, 12);
        } else if (guide != null) {
            // The step count comes from the server's list. With no list there is no progress
            // header.
            int levels = guide.optJSONArray("steps") == null ? 0 : guide.optJSONArray("steps").length();
            int current = guide.optInt("step");

            // Progress: "step N of M" and one bar per step.
            if (levels > 0) {
                LinearLayout p = column();
                // current is zero-based, and the label is clamped so it never passes the total.
                // With current 1 and 4 steps it reads step 2 of 4.
                String of = a.getString(R.string.step_of, String.valueOf(Math.min(current + 1, levels)), String.valueOf(levels));
                p.addView(Ui.text(a, of, 19, Ui.sansBold(a), R.color.nx_mute));
                // Screen readers read the step count, not the bars.
                LinearLayout bars = new LinearLayout(a);
                bars.setOrientation(LinearLayout.HORIZONTAL);
                bars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                for (int i = 0; i < levels; i++) {
                    View bar = new View(a);
                    // Bars up to and including the current step are filled: current 1 fills the
                    // first two.
                    int color = i <= current ? a.getColor(R.color.nx_accent) : a.getColor(R.color.nx_edge);
                    bar.setBackground(Ui.rounded(a, color, 0, 999, 0));
                    // Zero width with weight 1, so the bars share the row evenly.
                    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, Ui.dp(a, 8), 1);
                    if (i > 0) barParams.leftMargin = Ui.dp(a, 6);
                    bars.addView(bar, barParams);
                }
                Ui.add(p, bars, 8);
                Ui.add(body, p, 12);
            }

            String stepId = str(guide, "step_id");
            LinearLayout step;
            switch (stepId) {
                case "forward":
                    step = forwardCard();
                    break;
                case "contact":
                    step = contactCard();
                    break;
                case "allow":
                    step = allowCard();
                    break;
                case "test":
                    step = testCard();
                    break;
                case "app":
                    step = Ui.card(a, R.color.nx_card);
                    Ui.add(step, Ui.good(a, Helpers.addHeadingThenString(a, R.string.the_nexus_app, a,
                            step, R.string.app_connected)), 8);
                    break;
                // An unknown step id sends the member to the website rather than showing an empty
                // card.
                default:
                    step = Ui.card(a, R.color.nx_card);
                    step.addView(Ui.body(a, a.getString(R.string.finish_on_website)));
                    Ui.add(step, Ui.link(a, a.getString(R.string.open_website),
                            v -> openPortal()), 8);
                    break;
            }
            Ui.add(body, step, 14);

            // One next button per step, and a back button after the first.
            LinearLayout nav = column();
            JSONObject test = setup.optJSONObject("test");
            // On the test step the next button reads Finish once the test passed and Skip
            // otherwise. Both send the same "next" action.
            if (stepId.equals("test")) {
                if ("passed".equals(str(test, "state"))) Ui.add(nav, button(R.string.finish, true, v -> move("next")), 0);
                else Ui.add(nav, button(R.string.skip_test, false, v -> move("next")), 0);
            } else {
                Ui.add(nav, button(R.string.done_next, true, v -> move("next")), 0);
            }
            if (current > 0) Ui.add(nav, button(R.string.back, false, v -> move("back")), 12);
            if (working) Ui.add(nav, Ui.spinner(a), 12);
            Ui.add(body, nav, 14);
        }
        }

        // The escape hatch.
        Ui.add(body, Ui.linkRow(a, a.getString(R.string.am_i_set_up),
                v -> a.openCheckup()), 18);
    }

    public final void move(String action) {
        // This local hides the body field. The JSON goes to the server, not into the layout.
        JSONObject body = new JSONObject();
        // A fixed key with a string value gives put nothing to reject; the catch only satisfies
        // the checked exception.
        try { body.put("action", action); } catch (Exception ignored) {}
        // Moving a step drops any open did-it-work question.
        askBack = false;
        send("setup/step", body, false);
    }

    // A button that stays off while a request is in flight.
    public final Button button(int text, boolean primary, View.OnClickListener listener) {
        Button button = Ui.button(a, a.getString(text), primary ? 1 : 2, true, listener);
        // Reflects working only at draw time. send redraws whenever working changes, which
        // refreshes this.
        button.setEnabled(!working);
        return button;
    }

    // The forwarding step: the codes to dial one at a time, or the script for calling the company.
    public final LinearLayout forwardCard() {
        LinearLayout card = Ui.card(a, R.color.nx_card);
        JSONObject forwarding = setup.optJSONObject("forwarding");
        boolean hasFix = forwarding != null && forwarding.optBoolean("has_codes");
        String carrierName = str(setup, "carrier_name");
        // The carrier name goes in the title only when there are codes for that carrier.
        String title = hasFix && !carrierName.isEmpty() ?
                a.getString(R.string.forward_with, carrierName) :
                a.getString(R.string.forward_title);
        card.addView(Ui.heading(a, title));

        // Checked first, so the call script wins even when has_codes is also true.
        if (forwarding != null && forwarding.optBoolean("call_your_carrier")) {
            // There are no codes: the member calls the company and reads this script.
            Ui.add(card, Ui.body(a, a.getString(R.string.call_company_say)), 6);
            TextView script = Ui.bold(a, AppContent.script(a, str(setup, "nexus_number_pretty")));
            script.setBackground(Ui.rounded(a, a.getColor(R.color.nx_sunk), 0, 12, 0));
            script.setPadding(Ui.dp(a, 12), Ui.dp(a, 12),
                    Ui.dp(a, 12), Ui.dp(a, 12));
            script.setTextIsSelectable(true);
            Ui.add(card, script, 8);
            // The Nexus number can be copied too.
            String number = str(setup, "nexus_number");
            if (!number.isEmpty()) {
                Button copy = Ui.button(a, a.getString(R.string.copy_number), 2, true, v -> a.copy(number));
                Ui.add(card, copy, 12);
            }
            Helpers.addMuted(a, R.string.helper_can_call, a, card, 8f);
        } else if (hasFix) {
            Ui.add(card, Ui.body(a, a.getString(R.string.forward_tells_company)), 6);

            // One code at a time.
            JSONArray list = codes();
            LinearLayout host = column();
            int count = list.length();
            // Codes show while the index is in range and not all are confirmed. An empty list goes
            // straight to the done heading.
            if (!codesDone && codeIndex < count) {
                JSONObject step = list.optJSONObject(codeIndex);
                JSONObject when = step == null ? null : step.optJSONObject("on");
                String communication = str(when, "code");
                String text = str(when, "spaced");
                // The "code N of M" label appears only when there is more than one code.
                if (count > 1) host.addView(Ui.text(a,
                        a.getString(R.string.code_of, String.valueOf(codeIndex + 1), String.valueOf(count)),
                        17, Ui.sansBold(a), R.color.nx_mute));
                // What the code is for.
                String what = str(step, "what");
                Ui.add(host, Ui.bold(a, what), 4);
                // Without a spaced form, show the code as it is dialed.
                View shownCode = Ui.codeBox(a, text.isEmpty() ? communication : text);
                // Screen readers read the plain code.
                shownCode.setContentDescription(communication);
                Ui.add(host, shownCode, 8);

                if (askBack) {
                    // They came back from the dialer. Nexus cannot see whether the code took, so ask.
                    Ui.add(host, Ui.heading(a, a.getString(R.string.did_it_work)), 14);
                    Helpers.addMuted(a, R.string.confirm_message, a, host, 4f);
                    // On the last code the button says a plain yes, and pressing it marks the
                    // codes done.
                    String yes = a.getString(codeIndex + 1 < count ? R.string.yes_next_code : R.string.yes);
                    Ui.add(host, Ui.button(a, yes, 1, true, v -> {
                        // Mark the local forwarding step done only when it is the code just confirmed.
                        Rules.Forwarding forwardingRules = Lang.forwarding(a);
                        int done = Lang.p(a).getInt("forwardDone", 0);
                        if (forwardingRules != null) {
                            List<?> steps = (List<?>) forwardingRules.steps;
                            // Local progress moves only if the next undone local step has this
                            // exact code. A code confirmed out of order, or one the local rules
                            // lack, leaves it alone.
                            if (done < steps.size() && ((Rules.ForwardStep) steps.get(done)).code.equals(communication))
                                Lang.markForwardDone(a);
                        }
                        askBack = false;
                        // Reads the length at click time, so a list refreshed since drawing is
                        // used.
                        if (codeIndex + 1 < codes().length()) codeIndex++; else codesDone = true;
                        draw();
                    }), 12);
                    Ui.add(host, Ui.button(a, a.getString(R.string.no_try_again), 2, true,
                            v -> { askBack = false; draw(); }), 10);
                    Helpers.addMuted(a, R.string.if_it_said_else, a, host, 10f);
                } else {
                    LinearLayout out = column();
                    Ui.add(host, Ui.button(a, a.getString(R.string.turn_on_forwarding), 1, true,
                            new AppContentClick(this, communication, out, 4)), 12);
                    Ui.add(host, out, 10);
                    Helpers.addMuted(a,
                            Dialer.canDialItself(communication) && a.checkSelfPermission(Manifest.permission.CALL_PHONE)
                                    == PackageManager.PERMISSION_GRANTED ? R.string.dial_then_come_back : R.string.dial_or_press_call,
                            a, host, 8f);
                }
            } else {
                // Every code is in.
                host.addView(Ui.heading(a, "✓ " + a.getString(count > 1 ? R.string.all_codes_in : R.string.code_is_in)));
                // The walk goes on to its next step; the other modes go on to the test.
                int doNext = mode == WALK ? R.string.codes_then_next : R.string.codes_then_test;
                Helpers.addMuted(a, doNext, a, host, 6f);
                Ui.add(host, Ui.link(a, a.getString(R.string.codes_again),
                        v -> { codeIndex = 0; codesDone = false; askBack = false; draw(); }), 6);
            }
            Ui.add(card, host, 12);

            if (setup.optBoolean("carrier_unproven")) {
                Ui.add(card, Ui.mute(a, AppContent.tip(a, "android_codes_unproven", R.string.codes_unproven)), 12);
            }

            // Help for when the codes do not work, folded away.
            LinearLayout odd = column();
            CharSequence oddAdvice = AppContent.tip(a, "android_invalid_mmi", R.string.codes_wifi);
            CharSequence stillAdvice = AppContent.tip(a, "android_still_not_working", R.string.still_not_working);
            odd.addView(Ui.body(a, oddAdvice));
            Ui.add(odd, Ui.body(a, stillAdvice), 8);
            TextView script = Ui.bold(a, AppContent.script(a, str(setup, "nexus_number_pretty")));
            script.setTextIsSelectable(true);
            Ui.add(odd, script, 6);
            Ui.add(card, Ui.fold(a, a.getString(R.string.codes_wont_work), odd), 12);
        }

        LinearLayout carrier = AppContent.extraTip(a, "carrier_tips", str(setup, "carrier"), R.string.tip_for_your_company);
        if (carrier != null) Ui.add(card, carrier, 12);

        // The company picker, for when the detected company is wrong.
        LinearLayout pick = column();
        Helpers.addMuted(a, R.string.choose_company, a, pick, 0f);
        JSONArray list = setup.optJSONArray("carriers");
        String current = str(setup, "carrier");
        // With no list, the picker shows its heading and no rows.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null) continue;
            String carrierId = str(entry, "id");
            // current is read once at draw time, and the click compares against that value.
            View row = Ui.choice(a, str(entry, "name"), carrierId.equals(current),
                    v -> {
                        // Choosing the current company only redraws.
                        if (carrierId.equals(current)) draw();
                        else {
                            JSONObject body = new JSONObject();
                            try { body.put("carrier", carrierId); } catch (Exception ignored) {}
                            send("setup/phone", body, false);
                        }
                    });
            // Rows are disabled while a request is out, matching button().
            row.setEnabled(!working);
            Ui.add(pick, row, 8);
        }
        Ui.add(card, Ui.fold(a, a.getString(R.string.wrong_company), pick), 4);
        return card;
    }

    private void openPortal() {
        a.openPage(Rules.PORTAL + "/portal?guide=1");
    }

    // One setup request in flight at a time.
    public final void send(String endpoint, JSONObject body, boolean test) {
        // A second request while one is out is dropped, so a double tap sends only once.
        if (working) return;
        working = true;
        // Old banners are cleared and the spinner drawn before the request goes out.
        notice = null;
        problem = null;
        draw();
        MemberApi.run(a, () -> {
            return MemberApi.post(a, endpoint, body);
        }, (json, problem) -> {
            working = false;
            // Inside this callback, problem is the argument and shadows the field; this.problem is
            // the field.
            if (problem != null) {
                // Failures of the automatic test stay quiet. Failures of steps the member started
                // are shown.
                if (!test) this.problem = problem;
            } else {
                // The response carries the new setup state.
                take((JSONObject) json);
                // The automatic test call shows no banner.
                notice = test ? null : str((JSONObject) json, "message");
                markLoaded();
            }
            draw();
            schedulePoll();
            // Back to the top, where the result shows.
            if (!test) page.scroll.post(() -> page.scroll.smoothScrollTo(0, 0));
            // After a step the member took, the test call may start by itself.
            if (problem == null && !test) autoTest();
        });
    }

    /** --- The step cards. */

    private LinearLayout contactCard() {
        LinearLayout card = Ui.card(a, R.color.nx_card);
        card.addView(Ui.heading(a, a.getString(R.string.save_as_contact)));
        // Without a name from the server, suggest a default.
        String saveAs = str(setup, "contact_name");
        if (saveAs.isEmpty()) saveAs = "Nexus call";
        final String saveName = saveAs;
        Ui.add(card, Ui.body(a, a.getString(R.string.add_and_name_it, saveAs)), 6);

        View tile = Ui.codeBox(a, str(setup, "nexus_number_pretty"));
        Ui.add(card, tile, 10);
        Helpers.addMuted(a, R.string.contact_why, a, card, 10f);

        // Save opens the contacts editor with the name and number already filled in.
        final String number = str(setup, "nexus_number");
        // Without a number there is nothing to save or copy, so both actions are left out.
        if (!number.isEmpty()) {
            Ui.add(card, Ui.button(a, a.getString(R.string.add_to_contacts), 1, true, v -> {
                Intent add = new Intent(Intent.ACTION_INSERT)
                    .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                    .putExtra(ContactsContract.Intents.Insert.NAME, saveName)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, number);
                // When no app takes the insert intent, startActivity throws, and a toast shows
                // instead.
                try { a.startActivity(add); }
                catch (RuntimeException missing) {
                    a.toast(a.getString(R.string.couldnt_open_contacts));
                }
            }), 12);
            // Copying the number is offered as well.
            Helpers.addMuted(a, R.string.add_contact_then_save, a, card, 8f);
            Ui.add(card, Ui.link(a, a.getString(R.string.copy_number),
                v -> a.copy(number)), 4);
        }
        return card;
    }

    private LinearLayout allowCard() {
        LinearLayout card = Ui.card(a, R.color.nx_card);
        Rules.Setup s = a.setup();
        Ui.add(card, Ui.body(a, Helpers.addHeadingThenString(a, R.string.allow_each_one, a, card,
                R.string.allow_each_why)), 6);
        // One row per permission, each saying whether it is granted.
        tick(card, R.string.contacts_and_history, s.contacts && s.callLog);
        tick(card, R.string.role_title, s.role);
        tick(card, R.string.alerts, s.alerts);
        // Background use shows only when it was asked for.
        if (s.batteryAsked) tick(card, R.string.background_use, s.battery);

        // Anything missing: one button back into the permission walk.
        if (!s.contacts || !s.callLog || !s.role || !s.alerts || (s.batteryAsked && !s.battery)) {
            Ui.add(card, Ui.button(a, a.getString(R.string.finish_setup), 1, true, v -> {
                a.permissionsOnly = true;
                Lang.startWalk(a);
                a.goOn();
            }), 14);
        } else {
            Ui.add(card, Ui.good(a, a.getString(R.string.all_allowed)), 14);
        }

        LinearLayout pixel = column();
        CharSequence pixelTip = AppContent.tip(a, "android_pixel_call_screen", R.string.pixel_call_screen);
        pixel.addView(Ui.mute(a, pixelTip));
        Ui.add(card, Ui.fold(a, a.getString(R.string.have_a_pixel), pixel), 12);

        // A tip for this phone's maker, when there is one.
        LinearLayout maker = AppContent.extraTip(a, "maker_tips", Build.MANUFACTURER, R.string.tip_for_your_phone);
        if (maker != null) Ui.add(card, maker, 12);
        return card;
    }

    // One focusable row: what it is, and whether it is done.
    public final void tick(LinearLayout parent, int what, boolean done) {
        LinearLayout row = column();
        row.addView(Ui.bold(a, a.getString(what)));
        row.addView(done
            ? Ui.good(a, a.getString(R.string.state_done))
            : Ui.warn(a, a.getString(R.string.state_not_yet)));
        row.setFocusable(true);
        // Name and state go in one spoken label, so a screen reader reads the row as one item.
        row.setContentDescription(a.getString(what) + ": " + a.getString(
            done ? R.string.state_done : R.string.state_not_yet));
        Ui.add(parent, row, 12);
    }

    // The test call card: its state, what to check when it failed, and the button to call.
    public final LinearLayout testCard() {
        LinearLayout card = Ui.card(a, R.color.nx_card);
        JSONObject test = setup.optJSONObject("test");
        String state = str(test, "state");
        // The heading has three cases: passed, waiting, and everything else, including no test
        // yet.
        card.addView(Ui.heading(a, a.getString(
            state.equals("passed") ? R.string.it_works : state.equals("waiting") ? R.string.testing_your_setup : R.string.make_test_call)));

        if (!state.equals("passed")) {
            Ui.add(card, Ui.body(a, a.getString(
                state.equals("waiting") ? R.string.test_calling_now : R.string.test_from_unknown)), 6);
            Ui.add(card, Ui.bold(a, a.getString(R.string.test_may_not_ring)), 6);
        }
        JSONObject forwarding = setup.optJSONObject("forwarding");
        boolean hasFix = forwarding != null && forwarding.optBoolean("has_codes");
        String carrierUsed = str(setup, "carrier_name");

        // A retest says that the last test passed, unless this one failed.
        if (test != null && test.optBoolean("retesting") && !state.equals("failed")) {
            Ui.add(card, Ui.good(a, a.getString(R.string.last_test_passed)), 10);
        }

        // A state other than waiting, passed or failed adds nothing here.
        switch (state) {
            case "waiting":
                LinearLayout wait = new LinearLayout(a);
                wait.setOrientation(LinearLayout.HORIZONTAL);
                wait.setGravity(Gravity.CENTER_VERTICAL);
                wait.addView(Ui.spinner(a), new LinearLayout.LayoutParams(Ui.dp(a, 32), Ui.dp(a, 32)));
                TextView line = Ui.warn(a, a.getString(R.string.test_waiting));
                line.setPadding(Ui.dp(a, 10), 0, 0, 0);
                wait.addView(line);
                Ui.add(card, wait, 10);
                Helpers.addMuted(a, R.string.test_updates_itself, a, card, 8f);
                Helpers.addMuted(a, R.string.test_if_it_rang, a, card, 8f);
                break;
            case "passed":
                // A large check mark with its own spoken label.
                TextView mark = Ui.text(a, "✓", 96, Ui.sansBold(a), R.color.nx_on_accent);
                mark.setGravity(Gravity.CENTER);
                mark.setBackground(Ui.rounded(a, a.getColor(R.color.nx_ok), 0, 999, 0));
                mark.setContentDescription(a.getString(R.string.test_passed_check));
                int markSize = Ui.dp(a, 140);
                LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(markSize, markSize);
                markParams.gravity = Gravity.CENTER_HORIZONTAL;
                markParams.topMargin = Ui.dp(a, 12);
                card.addView(mark, markParams);
                TextView receipt = Ui.text(a, a.getString(R.string.test_it_works), 22, Ui.sansBold(a), R.color.nx_ok);
                receipt.setGravity(Gravity.CENTER);
                Ui.add(card, receipt, 12);
                break;
            case "failed":
                Ui.add(card, Ui.warn(a, a.getString(R.string.test_failed)), 10);
                Ui.add(card, Ui.body(a, a.getString(R.string.test_check_these)), 8);
                Ui.add(card, Ui.body(a, a.getString(R.string.test_check_app)), 6);
                // With codes, suggest checking them and the carrier. Without codes, suggest the
                // carrier call with the forwarding number.
                if (hasFix) {
                    Ui.add(card, Ui.body(a, a.getString(R.string.test_check_codes)), 6);
                    if (!carrierUsed.isEmpty()) {
                        Ui.add(card, Ui.body(a, a.getString(R.string.test_check_company, carrierUsed)), 6);
                    }
                } else {
                    String helperNumber = str(setup, "nexus_number_pretty");
                    Ui.add(card, Ui.body(a, a.getString(R.string.test_check_company_on, helperNumber)), 6);
                }
                Ui.add(card, Ui.body(a, a.getString(R.string.test_check_signal)), 6);

                // The way back to forwarding shows only in test mode, where forwarding is not on
                // screen.
                if (mode == TEST) {
                    Ui.add(card, Ui.linkRow(a, a.getString(R.string.turn_on_forwarding_again),
                            v -> a.openSetup(FORWARDING)), 12);
                }
                break;
        }

        // Offered only when the server allows a start, even while a test is waiting.
        if (test != null && test.optBoolean("can_start")) {
            // After a pass the button is secondary. In every other state it is primary.
            int action = state.equals("passed") ? R.string.test_again :
                (state.equals("waiting") || state.equals("failed")) ? R.string.call_me_again : R.string.make_test_call;
            Button attempt = button(action, !state.equals("passed"), v -> send("setup/test-call", new JSONObject(), false));
            Ui.add(card, attempt, 14);
        }
        return card;
    }
}
