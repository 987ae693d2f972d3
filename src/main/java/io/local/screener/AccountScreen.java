/*
 * Builds the Account tab once, on the first open, and reuses it after that. Each fetch of the
 * account goes through MemberApi with AccountTask, and details is redrawn from every reply. The
 * delete flow runs as pages pushed on the screen's stack. fillOffFirst either offers the next step
 * straight away or shows the turn-off codes. drawOff redraws the single current code from the off
 * fields that AccountClick and AccountRunnable change. openPassword wires the confirmation form to
 * SignInClick, AppContentClick and FormRunnable. The loading, shown and off fields are the state
 * shared with those classes.
 */
package io.local.screener;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// The Account tab: who is signed in, links to settings and help, and the
// flow that turns call forwarding off before the account is deleted.
public final class AccountScreen extends Screen {

    // The last GET /account reply.
    public JSONObject account;
    // Turning forwarding off: the codes, which one is shown, and whether the
    // member has dialed it and should now be asked if it worked.
    public JSONArray offCodes;
    public int offIndex;
    public boolean offDialed;
    public boolean offAskBack;
    public boolean offAllDone;
    /**
     * The container that drawOff redraws. drawOff does nothing until fillOffFirst sets it together
     * with offCodes.
     */
    public LinearLayout offBox;
    /**
     * A link row on the guide card, hidden until draw finds codes in a reply.
     */
    public LinearLayout offRow;
    public Ui.Page page;
    public LinearLayout details;
    public LinearLayout help;
    /**
     * True while a GET account is running. open and the retry set it, and AccountTask.done clears
     * it.
     */
    public boolean loading;
    /**
     * True between open and closed. The delayed did-it-work check only draws while it is set.
     */
    public boolean shown;

    public AccountScreen(MainActivity activity) {
        super(activity);
    }

    @Override
    public final void open(boolean refresh) {
        shown = true;
        // The page is built only on the first call, while page is null; later calls reuse it and
        // only refresh state.
        if (page == null) {
            page = listPage(R.string.tab_account, null);

            details = column();
            Ui.add(page.column, details, 14.0F);

            LinearLayout guide = Ui.card(activity, R.color.nx_card);
            Ui.add(guide, Ui.linkRow(activity,
                    Helpers.addHeadingThenString(activity, R.string.your_nexus, activity,
                    guide, R.string.my_settings),
                    new AccountClick(this, 0)), 10.0F);
            Ui.add(guide, Ui.linkRow(activity, activity.getString(R.string.setup_guide),
                    new AccountClick(this, 13)), 10.0F);
            Ui.add(guide, Ui.linkRow(activity, activity.getString(R.string.am_i_set_up),
                    new AccountClick(this, 14)), 10.0F);
            // Filled by draw() once the account says there are codes to turn off.
            offRow = column();
            offRow.setVisibility(View.GONE);
            Ui.add(guide, offRow, 10.0F);
            Helpers.addMuted(activity, R.string.change_on_website, activity, guide,
                    14.0F);
            Ui.add(page.column, guide, 14.0F);

            LinearLayout about = Ui.card(activity, R.color.nx_card);
            Ui.add(about, Ui.linkRow(activity,
                    Helpers.addHeadingThenString(activity, R.string.this_app, activity,
                    about, R.string.privacy_policy),
                    new AccountClick(this, 15)), 10.0F);
            Ui.add(about, Ui.linkRow(activity, activity.getString(R.string.terms),
                    new AccountClick(this, 16)), 10.0F);
            Ui.add(about, Ui.mute(activity, activity.getString(R.string.version_line,
                    MemberApi.appVersion(activity))), 12.0F);
            Ui.add(about, Ui.link(activity, activity.getString(R.string.sign_out),
                    new AccountClick(this, 17)), 8.0F);
            Ui.add(page.column, about, 14.0F);

            help = column();
            Ui.add(page.column, help, 14.0F);
            drawHelp();

            LinearLayout dangerColumn = page.column;
            TextView danger = Ui.link(activity, activity.getString(R.string.delete_my_account),
                    new AccountClick(this, 1));
            Ui.add(dangerColumn, danger, 18.0F);
            danger.setTextColor(activity.getColor(R.color.nx_bad));

            // The page becomes the stack's base, and details is emptied before the cached identity
            // or a spinner goes in.
            first(page.scroll);
            details.removeAllViews();

            // Show the cached name and e-mail until the server answers.
            String cachedName = activity.getApplicationContext()
                    .getSharedPreferences("member", Context.MODE_PRIVATE).getString("name", "");
            String cachedEmail = Session.preferences(activity).getString("email", "");
            // With neither cached value a spinner is shown. Once a fetch succeeds, draw replaces
            // whatever is here.
            if (cachedName.isEmpty() && cachedEmail.isEmpty()) {
                details.addView(Ui.loading(activity));
            } else {
                LinearLayout who = Ui.card(activity, R.color.nx_card);
                who.addView(Ui.mute(activity, activity.getString(R.string.signed_in_as)));
                if (!cachedName.isEmpty()) Ui.add(who, Ui.heading(activity, cachedName), 4.0F);
                if (!cachedEmail.isEmpty()) Ui.add(who, Ui.body(activity, cachedEmail), 2.0F);
                details.addView(who);
            }
        }
        // A refresh with pages on top of the base pops them all, looping until back returns false.
        // In that case the dialer check is skipped and offDialed is left for the delayed check.
        if (refresh && stack.size() > 1) {
            while (back()) {
                // pop everything that was pushed on top
            }
        } else if (offDialed) {
            // Back from the dialer: ask whether the code worked.
            offDialed = false;
            offAskBack = true;
            drawOff();
        }
        // Fetches when asked to, or when stale() reports old data, unless a fetch is already
        // running. AccountTask kind 0 makes the request and an AccountTask of kind 3 takes the
        // reply.
        if ((refresh || stale()) && !loading) {
            loading = true;
            MemberApi.run(activity, new AccountTask(this, 0),
                    new AccountTask(this, 3));
        }
        // drawHelp runs on every open, so the support card is rebuilt each time.
        drawHelp();
    }

    @Override
    public final void closed() {
        shown = false;
    }

    // The support card: contact line, support links and FAQ.
    public final void drawHelp() {
        // help is null until the first open builds the page.
        if (help == null) return;
        help.removeAllViews();
        LinearLayout card = Ui.card(activity, R.color.nx_card);
        card.addView(Ui.heading(activity, activity.getString(R.string.support_title)));
        Ui.add(card, Ui.body(activity, AppContent.supportLine(activity)), 6.0F);
        LinearLayout links = AppContent.supportLinks(activity);
        // The support links and the FAQ are each skipped when AppContent returns null.
        if (links != null) {
            Ui.add(card, links, 6.0F);
        }
        LinearLayout faq = AppContent.faq(activity);
        if (faq != null) {
            Ui.add(card, faq, 10.0F);
        }
        help.addView(card);
    }

    // Walks the member through each off-code in turn: dial, come back, confirm.
    public final void drawOff() {
        // Needs both the container and the codes, so it does nothing before fillOffFirst has found
        // codes.
        if (offBox == null || offCodes == null) return;
        offBox.removeAllViews();
        LinearLayout box = offBox;
        int total = offCodes.length();
        // Shows one code at a time. For example, with 3 codes and offIndex 1 the counter reads
        // code 2 of 3; it is hidden when there is a single code. Once offAllDone is set or
        // offIndex passes the end, the finished state below is drawn instead.
        if (!offAllDone && offIndex < total) {
            JSONObject code = offCodes.optJSONObject(offIndex);
            String digits = Screen.str(code, "code");
            String spaced = Screen.str(code, "spaced");
            if (total > 1) {
                box.addView(Ui.text(activity, activity.getString(R.string.code_of,
                        String.valueOf(offIndex + 1), String.valueOf(total)),
                        17.0F, Ui.sansBold(activity), R.color.nx_mute));
            }
            // The spaced form is displayed when present, but TalkBack reads the plain digits.
            View shown = Ui.codeBox(activity, spaced.isEmpty() ? digits : spaced);
            shown.setContentDescription(digits);
            Ui.add(box, shown, 8.0F);
            // offAskBack picks between two prompts. With it set, the member gets yes (worded "next
            // code" unless this is the last code) and no-try-again. Without it, the member gets
            // the dial button and a hint. The hint depends on whether the number can be dialed
            // directly with CALL_PHONE granted.
            if (offAskBack) {
                Ui.add(box, Ui.heading(activity, activity.getString(R.string.did_it_work)), 14.0F);
                Helpers.addMuted(activity, R.string.confirm_message, activity, box,
                        4.0F);
                Ui.add(box, Ui.button(activity, activity.getString(
                                offIndex + 1 < total ? R.string.yes_next_code : R.string.yes),
                        1, true, new AccountClick(this, 4)), 12.0F);
                Ui.add(box, Ui.button(activity, activity.getString(R.string.no_try_again), 2, true,
                        new AccountClick(this, 5)), 10.0F);
                Helpers.addMuted(activity, R.string.off_if_it_said_else, activity,
                        box, 10.0F);
            } else {
                Ui.add(box, Ui.button(activity, activity.getString(R.string.turn_off_with_code),
                        1, true, new OffCodeClick(this, digits, 0)), 12.0F);
                Helpers.addMuted(activity,
                        Dialer.canDialItself(digits)
                                && activity.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                                == android.content.pm.PackageManager.PERMISSION_GRANTED
                        ? R.string.dial_then_come_back : R.string.dial_or_press_call, activity, box, 8.0F);
            }
            Ui.add(box, Ui.link(activity, activity.getString(R.string.off_skip),
                    new AccountClick(this, 6)), 14.0F);
            return;
        }
        // The finished state offers going on to deletion (kind 2) or seeing the codes again from
        // the start (kind 3).
        box.addView(Ui.good(activity, "\u2713 " + activity.getString(R.string.forwarding_is_off)));
        Helpers.addMuted(activity, R.string.voicemail_reset, activity, box, 8.0F);
        Ui.add(box, Ui.button(activity, activity.getString(R.string.next_delete_account),
                1, true, new AccountClick(this, 2)), 14.0F);
        Ui.add(box, Ui.link(activity, activity.getString(R.string.codes_again),
                new AccountClick(this, 3)), 8.0F);
    }

    // The page before deleting: turn forwarding off first where there are codes,
    // otherwise go straight on. loadFailed is set when the account couldn't be fetched.
    public final void fillOffFirst(LinearLayout layout, JSONObject account, boolean loadFailed) {
        // Everything is rebuilt from scratch, so a later reply can refill the same layout.
        layout.removeAllViews();
        JSONArray codes;
        if (!loadFailed && account != null) {
            codes = account.optJSONArray("turn_off_codes");
        } else {
            codes = null;
        }
        boolean hasCodes = codes != null && codes.length() > 0;
        LinearLayout card = Ui.card(activity, R.color.nx_card);
        String status;
        // Offers going straight on only when the account loaded, has no codes and its status is
        // none of active, past_due or winding_down. status is assigned inside the condition, so it
        // is read only when the first two tests pass. For example, status "active" with no codes
        // still gets the turn-off page with the call-your-company advice.
        if (!loadFailed && !hasCodes && !(status = Screen.str(account, "status")).equals("active")
                && !status.equals("past_due") && !status.equals("winding_down")) {
            Ui.add(card, Ui.button(activity,
                    Helpers.addHeadingThenString(activity, R.string.delete_your_account,
                    activity, card, R.string.next_delete_account),
                    1, true, new AccountClick(this, 8)), 12.0F);
        } else {
            Ui.add(card, Ui.body(activity,
                    Helpers.addHeadingThenString(activity, R.string.first_turn_off,
                    activity, card, R.string.off_before_delete)), 6.0F);
            // With codes, they are stored on the screen and the walkthrough is drawn in a new
            // offBox. AccountClick kind 1 has already reset offIndex and the flags.
            if (hasCodes) {
                offCodes = codes;
                offBox = column();
                Ui.add(card, offBox, 12.0F);
                drawOff();
            } else {
                // Without codes, whether none came back or the load failed, the member is told to
                // call the phone company and may still continue. A banner is added first when the
                // load failed.
                if (loadFailed) {
                    Ui.add(card, Ui.banner(activity, activity.getString(R.string.off_codes_didnt_load), true), 12.0F);
                }
                Ui.add(card, Ui.bold(activity, activity.getString(R.string.off_call_company)), 12.0F);
                Ui.add(card, Ui.button(activity, activity.getString(R.string.next_delete_account), 1, true,
                        new AccountClick(this, 9)), 14.0F);
            }
        }
        layout.addView(card);
        Ui.add(layout, Ui.link(activity, activity.getString(R.string.back),
                new AccountClick(this, 10)), 16.0F);
    }

    // Each off-code with its own dial button, for the page shown after deleting.
    public final void addOffCodes(LinearLayout layout, JSONArray codes) {
        // Entries with an empty code are skipped, and a missing spaced form falls back to the
        // digits. Buttons here use OffCodeClick kind 1, where the walkthrough uses kind 0.
        for (int i = 0; i < codes.length(); i++) {
            JSONObject code = codes.optJSONObject(i);
            String digits = Screen.str(code, "code");
            String spaced = Screen.str(code, "spaced");
            if (!digits.isEmpty()) {
                if (spaced.isEmpty()) {
                    spaced = digits;
                }
                View codeView = Ui.codeBox(activity, spaced);
                codeView.setContentDescription(digits);
                Ui.add(layout, codeView, 12.0F);
                Ui.add(layout, Ui.button(activity, activity.getString(R.string.turn_off_with_code), 2, true,
                        new OffCodeClick(this, digits, 1)), 8.0F);
            }
        }
    }

    /**
     * Called by AccountTask.done after each successful fetch, so open must already have created
     * details and offRow. It replaces the cached identity card with the full reply; row skips
     * empty values, so absent fields add nothing.
     */
    public final void draw(JSONObject account) {
        details.removeAllViews();
        LinearLayout box = Ui.card(activity, R.color.nx_card);
        box.addView(Ui.mute(activity, activity.getString(R.string.signed_in_as)));
        String name = Screen.str(account, "name");
        if (!name.isEmpty()) Ui.add(box, Ui.heading(activity, name), 4.0F);
        Ui.add(box, Ui.body(activity, Screen.str(account, "email")), 2.0F);
        row(box, R.string.phone, Screen.str(account, "phone_pretty"));
        row(box, R.string.phone_company_label, Screen.str(account, "carrier_name"));
        row(box, R.string.service, Screen.str(account, "status_name"));
        row(box, R.string.time_zone, Screen.str(account, "time_zone_name"));
        row(box, R.string.member_since, Screen.day(activity, Screen.num(account, "member_since")));
        row(box, R.string.service_ends, Screen.day(activity, Screen.num(account, "service_ends_at")));
        row(box, R.string.deleted_on, Screen.day(activity, Screen.num(account, "removes_at")));
        details.addView(box);

        offRow.removeAllViews();
        // A link to the turn-off codes is added only when the reply still lists codes, and offRow
        // becomes visible only if it gained a child.
        JSONArray stitched = account.optJSONArray("turn_off_codes");
        if (stitched != null && stitched.length() > 0) {
            Ui.add(offRow, Ui.linkRow(activity, activity.getString(R.string.turning_forwarding_off),
                    new OpenItemClick(this, stitched, 1)), 10.0F);
        }
        offRow.setVisibility(offRow.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    // A "label: value" fact, read by TalkBack as one line; skipped when empty.
    public final void row(LinearLayout box, int labelId, String value) {
        if (value != null && !value.isEmpty()) {
            LinearLayout fact = column();
            fact.addView(Ui.mute(activity, activity.getString(labelId)));
            fact.addView(Ui.bold(activity, value));
            fact.setFocusable(true);
            fact.setContentDescription(activity.getString(labelId) + ": " + value);
            Ui.add(box, fact, 12.0F);
        }
    }

    // Confirms the deletion with the password, or with a texted code when the
    // member has no password.
    public final void openPassword() {
        MainActivity activity = this.activity;
        Ui.Page page = Ui.page(activity);
        LinearLayout warn = Ui.card(activity, R.color.nx_bad_soft);
        Ui.add(warn, Ui.bold(activity, Helpers.addHeadingThenString(activity,
                R.string.delete_your_account, activity, warn, R.string.delete_ends_now)), 8.0F);
        Ui.add(warn, Ui.body(activity, activity.getString(R.string.delete_then_gone)), 8.0F);
        LinearLayout column = page.column;
        column.addView(warn);
        // verified starts true only when has_password is stored as false; when unset it defaults
        // to true, so verified starts false. One-element arrays let the click listeners and
        // FormRunnable share and flip the same flags.
        boolean[] verified = {!Session.preferences(activity).getBoolean("has_password", true)};
        LinearLayout box = Ui.card(activity, R.color.nx_card);
        TextView name = Ui.label(activity, "");
        box.addView(name);
        EditText password = field(129, activity.getString(R.string.password));
        password.setAutofillHints("password");
        password.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Ui.add(box, password, 10.0F);
        EditText code = field(2, activity.getString(R.string.type_the_code));
        code.setAutofillHints("smsOTPCode");
        code.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        Ui.add(box, code, 10.0F);
        LinearLayout progress = column();
        Ui.add(box, progress, 8.0F);
        // Both buttons start with no listener. Their listeners are set below, once FormRunnable
        // exists for them to take.
        Button sms = Ui.button(activity, activity.getString(R.string.text_me_a_code), 1, true, null);
        Ui.add(box, sms, 6.0F);
        Button ring = Ui.button(activity, activity.getString(R.string.delete_my_account), 4, true, null);
        Ui.add(box, ring, 6.0F);
        Button check = Ui.link(activity, "", null);
        boolean[] retry = {false};
        // Redraws the form for the current state.
        FormRunnable draw = new FormRunnable(this, name, verified, retry,
                password, code, sms, ring, check);
        check.setOnClickListener(new AppContentClick(verified, progress, draw, 1));
        sms.setOnClickListener(new SignInClick(this, sms, progress, retry, draw, code));
        ring.setOnClickListener(new SignInClick(this, verified, code, password, progress, ring));
        // draw sets the form's first look before the check link and the box are added to the page.
        draw.run();
        Ui.add(box, check, 12.0F);
        Ui.add(column, box, 14.0F);
        Ui.add(column, Ui.link(activity, activity.getString(R.string.back),
                new AccountClick(this, 7)), 16.0F);
        push(page.scroll);
    }
}
