/*
 * Builds the optional pieces shown around the portal data: tip cards, the FAQ, support text and
 * buttons, the forwarding script, the privacy URL and feature flags. Each piece is read from the
 * config returned by AppConfig.get and falls back to string resources or built-in values when the
 * config, a key or the matching language is absent. Text lookups pass AppConfig.sameLanguage
 * along, and the FAQ and support text are taken from the config only when it is true. Remote
 * lengths, counts and link shapes are checked before anything is shown. The view-building methods
 * return null when there is nothing to show, so callers must skip a null section.
 */
package io.local.screener;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** What shows around the portal data — all optional, all defaulted. */
public abstract class AppContent {

    /** The built-in support links, used while no config has been loaded. */
    public static final List<AppConfig.Link> DEFAULT_LINKS = Arrays.asList(
            new AppConfig.Link("email", "mailto:" + "support@help.example"),
            new AppConfig.Link("call", "tel:" + "+15555550100"),
            new AppConfig.Link("text", "sms:" + "+15555550100"));

    /** A titled card with remote wording for the given key, or null when there is none. */
    public static LinearLayout extraTip(MainActivity activity, String section, String key, int titleRes) {
        // A null or empty key skips the lookup altogether. Lowercasing with Locale.ROOT makes the
        // key independent of the device locale, so for example a Turkish locale does not turn "I"
        // into a dotless i.
        if (key != null && !key.isEmpty()) {
            String text = AppConfig.words(AppConfig.get(activity), section, key.toLowerCase(Locale.ROOT),
                    AppConfig.sameLanguage(activity));
            // Missing wording yields no card at all rather than a titled card with an empty body.
            if (text == null) {
                return null;
            }
            LinearLayout card = Ui.card(activity, R.color.nx_blue_soft);
            card.addView(Ui.label(activity, activity.getString(titleRes)));
            Ui.add(card, Ui.body(activity, Ui.rich(activity, text)), 6.0f);
            return card;
        }
        return null;
    }

    /** The FAQ section: remote entries when the config carries them in the
     *  app's language (at most six, length-bounded), else the built-in three. */
    public static LinearLayout faq(MainActivity activity) {
        JSONObject config = AppConfig.get(activity);
        boolean sameLanguage = AppConfig.sameLanguage(activity);
        List<String[]> entries = null;
        // Remote entries are considered only when a config exists, the languages match and "faq"
        // really is an array. Otherwise entries stays null and the built-in three are used.
        if (config != null && sameLanguage && config.opt("faq") instanceof JSONArray) {
            JSONArray remote = config.optJSONArray("faq");
            entries = new ArrayList<>();
            // Rejected entries do not count toward the limit of six, so scanning continues past
            // them. For example, in an array of ten whose first two entries are empty, indices 2
            // to 7 are taken.
            for (int i = 0; i < remote.length() && entries.size() < 6; i++) {
                JSONObject entry = remote.optJSONObject(i);
                String question = AppConfig.clean(AppConfig.string(entry, "q"));
                String answer = AppConfig.clean(AppConfig.string(entry, "a"));
                // Both texts must be non-empty after cleaning, with a question of at most 200
                // characters and an answer of at most 800.
                if (!question.isEmpty() && !answer.isEmpty() && question.length() <= 200 && answer.length() <= 800) {
                    entries.add(new String[]{question, answer});
                }
            }
        }
        // The fallback applies only when the remote array was never read. A remote array that
        // yields no valid entry leaves an empty list instead.
        if (entries == null) {
            entries = Arrays.asList(new String[][]{
                    {activity.getString(R.string.faq_1_q), activity.getString(R.string.faq_1_a)},
                    {activity.getString(R.string.faq_2_q), activity.getString(R.string.faq_2_a)},
                    {activity.getString(R.string.faq_3_q), activity.getString(R.string.faq_3_a)}});
        }
        // An empty list comes only from a remote array with nothing usable, and in that case the
        // FAQ is hidden rather than replaced by the built-ins.
        if (entries.isEmpty()) {
            return null;
        }
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (String[] entry : entries) {
            LinearLayout answerBox = new LinearLayout(activity);
            answerBox.setOrientation(LinearLayout.VERTICAL);
            answerBox.addView(Ui.body(activity, Ui.rich(activity, entry[1])));
            // Each entry becomes its own fold, with the bolded question as the header and the
            // answer inside. The whole list is then wrapped in the outer FAQ fold.
            Ui.add(list, Ui.fold(activity, AppConfig.bold(entry[0], new ArrayList<>()), answerBox), 2.0f);
        }
        return Ui.fold(activity, activity.getString(R.string.faq_title), list);
    }

    /** A feature flag: on unless the config explicitly sets it to false. */
    public static boolean on(MainActivity activity, String flag) {
        JSONObject config = AppConfig.get(activity);
        JSONObject flags;
        if (config == null) {
            flags = null;
        } else {
            flags = config.optJSONObject("flags");
        }
        // Only an explicit Boolean false turns a flag off. A missing config, a missing flags
        // object, a missing key, or a value such as the string "false" or 0 all leave it on.
        return flags == null || !Boolean.FALSE.equals(flags.opt(flag));
    }

    /**
     * Uses the config's "privacy" link when AppConfig.link returns one, otherwise the portal's
     * /privacy path.
     */
    public static String privacyUrl(MainActivity activity) {
        String url = AppConfig.link(AppConfig.get(activity), "privacy");
        return url == null ? Rules.PORTAL + "/privacy" : url;
    }

    /** The carrier forwarding script; remote wording is used only when it
     *  holds the number placeholder exactly once. */
    public static CharSequence script(MainActivity activity, String number) {
        String template = AppConfig.words(AppConfig.get(activity), "tips", "android_carrier_script",
                AppConfig.sameLanguage(activity));
        String text = null;
        // The remote template also needs a non-empty number. Otherwise the forward_script resource
        // is formatted with whatever number was passed.
        if (template != null && number != null && !number.isEmpty()) {
            // The second search starts one character past the first hit, so any later "{number}"
            // rejects the template. For example, "Dial {number} now" is used, while "{number} or
            // {number}" falls back to the resource.
            int at = template.indexOf("{number}");
            if (at >= 0) {
                at++;
                if (template.indexOf("{number}", at) < 0) {
                    text = template.replace("{number}", number);
                }
            }
        }
        return text != null ? Ui.rich(activity, text) : activity.getString(R.string.forward_script, number);
    }

    /**
     * Config support text is used only when the languages match and the cleaned text is non-empty
     * and at most 300 characters. In every other case default_help is shown.
     */
    public static String supportLine(MainActivity activity) {
        boolean sameLanguage = AppConfig.sameLanguage(activity);
        String text = null;
        if (sameLanguage) {
            JSONObject config = AppConfig.get(activity);
            // A config without a "support" object passes null, the same as a missing config.
            String remote = AppConfig.clean(AppConfig.string(config == null ? null : config.optJSONObject("support"),
                    "text"));
            if (!remote.isEmpty() && remote.length() <= 300) {
                text = remote;
            }
        }
        return text == null ? activity.getString(R.string.default_help) : text;
    }

    /** Support buttons that open the phone app. Remote links are kept only
     *  when the href fits its kind, and at most one of each kind. */
    public static LinearLayout supportLinks(MainActivity activity) {
        JSONObject config = AppConfig.get(activity);
        List<AppConfig.Link> links;
        // The built-in links apply only when no config is loaded. A loaded config without support
        // links leaves the list empty, so the method returns null and no buttons appear.
        if (config == null) {
            links = DEFAULT_LINKS;
        } else {
            links = new ArrayList<>();
            JSONObject support = config.optJSONObject("support");
            JSONArray remote;
            if (support == null) {
                remote = null;
            } else {
                remote = support.optJSONArray("links");
            }
            // seen.add returns false for a kind already accepted, so the first valid link of each
            // kind wins and later valid ones are dropped.
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; remote != null && i < remote.length(); i++) {
                JSONObject entry = remote.optJSONObject(i);
                String kind = AppConfig.string(entry, "kind");
                String href = AppConfig.string(entry, "href");
                // The href must match MAILTO or PHONE_LINK, and its scheme must also agree with
                // the kind: email needs mailto:, call needs tel:, text needs sms:. A null or
                // unknown kind never fits. For example, kind "call" with an sms: href is rejected.
                if (href != null && (AppConfig.MAILTO.matcher(href).matches() || AppConfig.PHONE_LINK.matcher(href).matches())) {
                    boolean fitsKind;
                    if ("email".equals(kind)) {
                        fitsKind = href.startsWith("mailto:");
                    } else if (!"call".equals(kind)) {
                        fitsKind = "text".equals(kind) && href.startsWith("sms:");
                    } else {
                        fitsKind = href.startsWith("tel:");
                    }
                    if (fitsKind && seen.add(kind)) {
                        links.add(new AppConfig.Link(kind, href));
                    }
                }
            }
        }
        if (links.isEmpty()) {
            return null;
        }
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (AppConfig.Link link : links) {
            // Kinds here can only be email, call or text, from either the remote checks or
            // DEFAULT_LINKS, so the last branch covers text.
            int label = link.kind.equals("email") ? R.string.support_email
                    : link.kind.equals("call") ? R.string.support_call : R.string.support_text;
            LinearLayout.LayoutParams width =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each button gets its own wrap-content params with a 12dp right margin, which spaces
            // the row.
            width.rightMargin = Ui.dp(activity, 12.0f);
            // OpenItemClick kind 0 with the activity as owner and the link as value, which is the
            // case that reads AppConfig.Link and re-checks the href.
            row.addView(Ui.link(activity, activity.getString(label),
                    new OpenItemClick(activity, link, 0)), width);
        }
        return row;
    }

    public static CharSequence tip(MainActivity activity, String key, int fallbackRes) {
        // Same lookup as extraTip, but in the fixed "tips" section with the key used as given,
        // returning styled text or the fallback resource string.
        String text = AppConfig.words(AppConfig.get(activity), "tips", key, AppConfig.sameLanguage(activity));
        return text != null ? Ui.rich(activity, text) : activity.getString(fallbackRes);
    }
}
