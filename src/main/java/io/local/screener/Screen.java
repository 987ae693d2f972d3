package io.local.screener;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base of each tab screen: `root` holds `pages`, a FrameLayout whose children match `stack` in
 * order, and only the top child is left visible.
 */
public abstract class Screen {
    public final MainActivity activity;          // the shell this screen mounts into
    public final MainActivity a;                 // the same shell, under the short name
    public final LinearLayout root;              // holds `pages`
    public final FrameLayout pages;              // the stack — only the top page is visible
    /**
     * Kept in step with the children of `pages`: first, push and back always change both, then
     * call backChanged.
     */
    public final ArrayList<View> stack = new ArrayList<>();

    // When the last successful load finished (elapsedRealtime); 0 = never.
    public long loadedAt;

    public Screen(MainActivity activity) {
        this.activity = activity;
        a = activity;
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        pages = new FrameLayout(activity);
        // Height 0 with weight 1, so `pages` takes all the height `root` has left.
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Fill the screen. */
    public abstract void open(boolean fresh);

    /** True once the last load is more than a minute old. */
    public final boolean stale() {
        // A screen never loaded has loadedAt 0, so it reads as stale once the device has been up
        // over a minute. For example, loaded at 100_000 ms, it is stale from 160_001 ms.
        return (SystemClock.elapsedRealtime() - loadedAt) > 60_000L;
    }

    /** Mark this screen's data current — subclasses call it on success. */
    public final void markLoaded() {
        loadedAt = SystemClock.elapsedRealtime();
    }

    /** Whether the screen holds an edit not yet sent out; none by default. */
    public boolean unsaved() {
        return false;
    }

    /** Called by back() with the number of pages left. */
    public void poppedTo(int depth) {}

    /** Leaving this screen for good: runs closed(). */
    public void dispose() {
        closed();
    }

    /** Persist whatever the screen is in the middle of; nothing by default. */
    public void saveNow() {}

    /** Hook run by dispose(); nothing by default. */
    public void closed() {}

    /** Swap to a fresh sub-screen — the old pages are discarded. */
    public final void first(ScrollView page) {
        // Clearing the list and the views together keeps `stack` and `pages` in step before the
        // new page goes in.
        stack.clear();
        pages.removeAllViews();
        stack.add(page);
        pages.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.backChanged();
    }

    /** Overlay a sub-screen (still inside this screen) over the current page. */
    public final void push(ScrollView page) {
        // The page underneath is hidden, not removed, so it keeps its views and state and comes
        // back as it was in back(). On an empty stack there is nothing to hide.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).setVisibility(View.GONE);
        stack.add(page);
        pages.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.backChanged();
    }

    /** Pop one sub-screen. Returns false if we're already at the bottom. */
    public final boolean back() {
        // The bottom page is never popped. With one page or none, nothing changes and the caller
        // gets false.
        if (stack.size() <= 1) return false;
        View top = stack.remove(stack.size() - 1);
        pages.removeView(top);
        // Undoes the GONE that push() set on the page now on top.
        stack.get(stack.size() - 1).setVisibility(View.VISIBLE);
        activity.backChanged();
        // Runs last, after backChanged, with the depth left; for example, 1 when back on the
        // bottom page.
        poppedTo(stack.size());
        return true;
    }

    /** A plain vertical LinearLayout. */
    public final LinearLayout column() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        return page;
    }

    // ---- shared chrome ------------------------------------------------

    /** A styled entry box with the given input type and hint. */
    public final EditText field(int inputType, String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTypeface(Ui.font(activity, R.font.nunito_regular, Typeface.NORMAL));
        // Shared look of every entry box: 20sp text, 14dp padding and at least 56dp tall.
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        edit.setTextColor(activity.getColor(R.color.nx_text));
        edit.setHintTextColor(activity.getColor(R.color.nx_mute));
        edit.setBackground(Ui.rounded(activity,
                activity.getColor(R.color.nx_sunk), activity.getColor(R.color.nx_mute), 14, 2));
        int padding = Ui.dp(activity, 14);
        edit.setPadding(padding, padding, padding, padding);
        edit.setMinHeight(Ui.dp(activity, 56));
        return edit;
    }

    /** The sign-in card: the cell number first, then the texted code's box
     *  once a code has been sent, with a folded password form as the
     *  fallback. {@code onDone} runs after a successful sign-in. */
    public final LinearLayout signInView(final Runnable onDone) {
        // The card is built top-down: heading, phone, send button, code box, error line, folded
        // password form, then help and support links.
        final LinearLayout gate = Ui.card(activity, R.color.nx_card);

        // Heading, with the line on why sign-in uses a texted code.
        Ui.add(gate, Ui.body(activity, Helpers.addHeadingThenString(activity,
                R.string.member_sign_in_title, activity, gate, R.string.sign_in_code_why)), 8f);

        // Phone entry — always in view.
        Ui.add(gate, Ui.label(activity, activity.getString(R.string.your_cell_number)), 14f);
        final EditText phone = field(InputType.TYPE_CLASS_PHONE, activity.getString(R.string.your_cell_number));
        phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        Ui.add(gate, phone, 6f);

        // The code box — hidden until a code has been texted.
        final LinearLayout otpBox = column();
        otpBox.setVisibility(View.GONE);
        final TextView otpMessage = Ui.body(activity, "");
        otpBox.addView(otpMessage);
        Ui.add(otpBox, Ui.label(activity, activity.getString(R.string.type_the_code)), 12f);
        final EditText code = field(InputType.TYPE_CLASS_NUMBER, activity.getString(R.string.type_the_code));
        code.setAutofillHints("smsOTPCode");
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Ui.add(otpBox, code, 6f);

        // Error line shared by the code buttons.
        final LinearLayout errorBox = column();

        // The buttons are made before the runnables because FormRunnable and CheckCodeRunnable
        // hold them and use their enabled state.
        final Button sendCode   = Ui.button(activity, activity.getString(R.string.text_me_a_code), 1, true, null);
        final Button resendCode = Ui.button(activity, activity.getString(R.string.text_it_again), 2, true, null);
        final Button signIn     = Ui.button(activity, activity.getString(R.string.sign_in), 1, true, null);
        // The last code checked, so the same code isn't checked again on its own.
        final String[] tried = {""};
        // Asks for a texted code; the send and resend buttons share it.
        final Runnable deliver = new FormRunnable(this, sendCode, resendCode, errorBox, phone, otpMessage,
                code, tried, otpBox);
        // Checks the typed code; the sign-in button and a full six digits share it.
        final Runnable checkIt = new CheckCodeRunnable(this, signIn, errorBox, phone, code, tried, onDone);
        // Send and resend run the same request; after the first success the send button is hidden
        // and only resend is left.
        sendCode.setOnClickListener(new RunOnClick(3, deliver));
        resendCode.setOnClickListener(new RunOnClick(4, deliver));
        signIn.setOnClickListener(new RunOnClick(5, checkIt));

        // Check as soon as six digits are in, unless that code was just tried.
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Non-digits are dropped, so spaces or dashes pasted with the code still count
                // toward six.
                String digits = s.toString().replaceAll("\\D", "");
                // Clearing the field (done after a code is sent or a sign-in lands) gives 0 digits
                // and so never starts a check.
                if (digits.length() == 6 && !digits.equals(tried[0])) checkIt.run();
            }
        });

        Ui.add(otpBox, signIn, 12f);
        Ui.add(otpBox, resendCode, 10f);
        Helpers.addMuted(activity, R.string.code_lasts, activity, otpBox, 8f);
        // sendCode sits outside otpBox, so hiding it after a code is sent leaves the box's own
        // resend button.
        Ui.add(gate, sendCode, 12f);
        Ui.add(gate, otpBox, 12f);
        Ui.add(gate, errorBox, 10f);

        // The password fallback, folded shut.
        LinearLayout pwBox = column();
        final EditText email = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, activity.getString(R.string.email));
        // Prefill the stored email.
        email.setText(Session.preferences(activity).getString("email", ""));
        email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);

        // The password sign-in explanation above the fields.
        Ui.add(pwBox, Ui.body(activity, activity.getString(R.string.member_sign_in_why)), 0f);
        Ui.add(pwBox, email, 12f);
        final EditText password = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, activity.getString(R.string.password));
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Ui.add(pwBox, password, 12f);

        // Holds the failure banner of a password sign-in.
        final LinearLayout pwStatus = new LinearLayout(activity);
        pwStatus.setOrientation(LinearLayout.VERTICAL);
        Ui.add(pwBox, pwStatus, 12f);

        final Button submit = Ui.button(activity, activity.getString(R.string.sign_in), 1, true, null);
        // The password field is cleared only on success, by SignInDone kind 0.
        submit.setOnClickListener(new SignInClick(this, submit, pwStatus, email, password, onDone));
        Ui.add(pwBox, submit, 4f);

        // Under the sign-in button: the forgot-password note, then a link
        // to the portal's reset page.
        Helpers.addMuted(activity, R.string.forgot_password, activity, pwBox, 14f);
        Ui.add(pwBox, Ui.link(activity, activity.getString(R.string.reset_password),
            new ScreenClick(this, 1)), 2f);

        Ui.add(gate, Ui.fold(activity, activity.getString(R.string.use_my_password), pwBox), 18f);

        // The help line with the support contact.
        Ui.add(gate, Ui.mute(activity, activity.getString(R.string.help_line, AppContent.supportLine(activity))), 14f);

        // The support contacts as links, where the app has them.
        LinearLayout supportLinks = AppContent.supportLinks(activity);
        // AppContent may have no support links; then the card simply ends with the help line.
        if (supportLinks != null) {
            Ui.add(gate, supportLinks, 2f);
        }

        return gate;
    }

    /** A number field of {@code o}; 0 when the object or the value is missing. */
    public static long num(JSONObject o, String name) {
        // A missing value, or one that can't be read as a number, also falls to 0 through
        // optLong's default.
        return (o == null || o.isNull(name)) ? 0 : o.optLong(name, 0);
    }

    /** A string field of {@code o}; blank when missing, null or not a string. */
    public static String str(JSONObject o, String name) {
        String value = "";
        if (o != null && !o.isNull(name)) {
            Object raw = o.opt(name);
            // Only real strings count: a number or object under this name gives "", not its text.
            if (raw instanceof String) {
                value = (String) raw;
            }
        }
        return value;
    }

    /** M:SS for a length in seconds; a negative length reads as 0:00. */
    public static String length(int seconds) {
        int total = Math.max(0, seconds);
        // For example, 125 gives "2:05". Locale.US keeps the digits ASCII whatever the device
        // language.
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }

    /** Queues the reveal of {@code view} on its UI thread. */
    public static void reveal(View view) {
        view.post(new ViewRunnable(5, view));
    }

    /** A page headed by a title, with a Refresh button beside it when
     *  {@code go} is given; as the overlay it first gets a link back to the
     *  current tab. */
    public final Ui.Page listPage(int titleRes, Runnable go) {
        Ui.Page page = Ui.page(activity);
        LinearLayout column = page.column;
        // Only the overlay gets the back link. activity.tab is clamped into 0..3 before it indexes
        // TAB_LABELS.
        if (this == activity.overlay) {
            View back = Ui.link(activity, "\u2039 " + activity.getString(MainActivity.TAB_LABELS[Math.max(0, Math.min(activity.tab, 3))]),
                    new ScreenClick(this, 0));
            back.setContentDescription(activity.getString(R.string.back_to, activity.getString(MainActivity.TAB_LABELS[Math.max(0, Math.min(activity.tab, 3))])));
            column.addView(back);
        }

        // The title row carries the Refresh button beside it.
        LinearLayout heading = new LinearLayout(activity);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        View title = Ui.title(activity, activity.getString(titleRes));
        // Width 0 with weight 1, so the title takes whatever space the Refresh button leaves.
        heading.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        if (go != null) heading.addView(Ui.button(activity, activity.getString(R.string.refresh), 2, false,
                new RunOnClick(0, go)));
        column.addView(heading);
        return page;
    }

    /** A load failure: its message as a banner with a Try again button when
     *  {@code retry} is given, or the sign-in card when signing in is the
     *  cause. */
    public final LinearLayout problemView(MemberApi.Problem problem, Runnable retry) {
        // A sign_in problem shows the sign-in card, with `retry` as its onDone, so a successful
        // sign-in reruns the failed load.
        if ("sign_in".equals(problem.code)) {
            problem.getMessage();
            return signInView(retry);
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.banner(activity, problem.getMessage(), true));
        // Without `retry` the box holds the banner alone.
        if (retry != null) {
            Ui.add(box, Ui.button(activity, activity.getString(R.string.try_again), 1, true,
                    new RunOnClick(2, retry)), 12f);
        }
        return box;
    }

    /** The locale-aware weekday, date and time for an epoch in seconds;
     *  blank when unset. */
    public static String when(Context context, long epochSeconds) {
        if (epochSeconds <= 0) return "";
        // The skeleton lets the locale choose field order and 12- or 24-hour time ("j").
        String pattern = DateFormat.getBestDateTimePattern(locale(context), "EEEMMMdjmm");
        // Epoch seconds times 1000 gives the milliseconds Date expects.
        return new SimpleDateFormat(pattern, locale(context)).format(new Date(epochSeconds * 1000));
    }

    /** The locale-aware short date for an epoch in seconds; blank when unset. */
    public static String day(Context context, long epochSeconds) {
        if (epochSeconds <= 0) return "";
        String pattern = DateFormat.getBestDateTimePattern(locale(context), "yMMMd");
        return new SimpleDateFormat(pattern, locale(context)).format(new Date(epochSeconds * 1000));
    }

    /**
     * The first locale of the configuration's list, as the date helpers use it.
     */
    public static Locale locale(Context context) { return context.getResources().getConfiguration().getLocales().get(0); }
}
