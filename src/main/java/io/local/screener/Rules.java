package io.local.screener;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fixed addresses, patterns and the small parsers and value types shared across the app. Nothing
 * here touches the device or the network.
 */
public final class Rules {

    /** The portal origin, without a trailing slash. A local run points it elsewhere with
     *  -Dscreener.portal=http://127.0.0.1:PORT. */
    public static final String PORTAL = System.getProperty("screener.portal", "https://portal.screener.example");

    /** Tab names as notifications carry them, in the order of MainActivity.TAB_LABELS. */
    public static final String[] TAB_NAMES = {"home", "calls", "voicemail", "account"};
    /** Call list filters sent as show=, in the order of the chip labels. */
    public static final String[] CALL_FILTERS = {"all", "blocked", "rang", "messages"};
    /** Playback rates; 1 is the fallback for an unknown stored rate. */
    public static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f};
    /** Portal pages that need a signed-in session, so they are entered through a ticket. The
     *  guide pages keep their query, so a sign-in does not lose the guide. */
    public static final Set<String> APP_PAGES = new HashSet<>(Arrays.asList("/calls", "/voicemail",
            "/account", "/settings", "/checkup", "/portal", "/portal?guide=1", "/portal?guide=forward",
            "/portal?guide=test"));
    /** postNote marks of a failure on the way to the server, worth one retry. */
    public static final Set<String> NETWORK_FAILURES = new HashSet<>(Arrays.asList("connect timeout",
            "timeout", "dns", "tls", "connect", "socket", "io"));

    /** A North American number once spaces, dots, dashes and brackets are gone: an optional
     *  +1 or 1, then area code, exchange and line. "+1 (555) 555-0123" and "5555550123" match. */
    public static final Pattern NANP = Pattern.compile("(?:\\+?1)?([2-9][0-9]{2})([0-9]{3})([0-9]{4})");
    /** A complete number in international form, as the server sends it: "+15555550123". */
    public static final Pattern FULL_PHONE = Pattern.compile("\\+[0-9]{10,15}");
    /** The help href may only start a mail or a text message (it is sent with ACTION_SENDTO). */
    public static final Pattern HELP_HREF = Pattern.compile(
            "mailto:[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9.-]{1,190}\\.[A-Za-z]{2,24}|sms:\\+[0-9]{10,15}");
    /** The t parameter of a nexus-screener://connect link. */
    public static final Pattern CONNECT_TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,64}");

    /** A North American number as "(555) 555-0123"; anything else comes back as given, and null
     *  as "". */
    public static String prettyPhone(String number) {
        if (number == null) return "";
        Matcher parts = NANP.matcher(number.replaceAll("[\\s().-]", ""));
        return parts.matches() ? "(" + parts.group(1) + ") " + parts.group(2) + "-" + parts.group(3) : number;
    }

    /** The id when the Member API would take it in a path, otherwise "". */
    public static String callId(String id) {
        return id != null && MemberApi.ID.matcher(id).matches() ? id : "";
    }

    /** Voicemail ids go into the same Member API paths, so they follow the same rule. */
    public static String voicemailId(String id) {
        return callId(id);
    }

    /** The caller's number to call back, or "" when it is withheld or not a full number. */
    public static String callBackNumber(JSONObject call) {
        String from = call.optString("from");
        return !call.optBoolean("withheld") && FULL_PHONE.matcher(from).matches() ? from : "";
    }

    /** The body of calls/correct that marks a call or a voicemail as spam, carrying each id that
     *  is valid; null when neither is. */
    public static JSONObject spamBody(String callId, String voicemailId) {
        String call = callId(callId);
        String mail = voicemailId(voicemailId);
        if (call.isEmpty() && mail.isEmpty()) return null;
        JSONObject body = new JSONObject();
        try {
            // Both callers act on the spam button of a notification.
            body.put("from", "notification");
            if (!call.isEmpty()) body.put("call_id", call);
            if (!mail.isEmpty()) body.put("voicemail_id", mail);
            body.put("should", "spam");
        } catch (JSONException e) {
            // Unreachable: all strings.
        }
        return body;
    }

    /** "en" or "es", the languages the server knows; "" for anything else. "ES-mx" reads as
     *  "es". */
    public static String accountLanguage(String language) {
        if (language == null) return "";
        String base = language.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        return base.equals("en") || base.equals("es") ? base : "";
    }

    /** The page of a portal address: its path (at least "/") and query, without the fragment.
     *  null when the address is not on the portal's scheme, host and port. */
    public static String pageOf(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            URI portal = new URI(PORTAL);
            if (!portal.getScheme().equalsIgnoreCase(uri.getScheme())
                    || !portal.getHost().equalsIgnoreCase(uri.getHost())
                    || portal.getPort() != uri.getPort() || uri.getRawUserInfo() != null) return null;
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public static boolean isPortal(String url) {
        return pageOf(url) != null;
    }

    /**
     * Whether a screener url may be used: https on a twil.io host, the fixed screener address,
     * or, only when a local portal is configured, an address on that portal. No query, fragment
     * or user part, since the app appends "/api".
     */
    public static boolean screenerAddress(String url) {
        if ("https://calls.screener.example".equals(url)) return true;
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) return false;
            if (System.getProperty("screener.portal") != null && isPortal(url)) return true;
            return "https".equals(uri.getScheme()) && uri.getPort() == -1
                    && uri.getHost() != null && uri.getHost().endsWith(".twil.io");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Reads a decoded pairing code, the JSON text {"url","number","portal","key"}. null when the
     * url is not a screener address, the number is not complete or the key is empty; text that
     * is not a JSON object throws.
     */
    public static Enrollment parseCode(String text) throws JSONException {
        JSONObject code = new JSONObject(text);
        String url = AppConfig.string(code, "url");
        String number = AppConfig.string(code, "number");
        String key = AppConfig.string(code, "key");
        if (!screenerAddress(url) || !FULL_PHONE.matcher(number).matches() || key.isEmpty()) return null;
        Enrollment enrollment = new Enrollment();
        enrollment.url = url;
        enrollment.number = number;
        enrollment.key = key;
        // The portal is only a flag (Lang.portal), so any string is kept; "" means none.
        enrollment.portal = AppConfig.string(code, "portal");
        return enrollment;
    }

    /**
     * Reads the forwarding record {"number":"+1…","steps":[{"what":…,"code":"*72…"}]}. null when
     * there is none, the number is not complete, steps is missing, or any step's code is not a
     * forwarding code (Dialer.CODE), since the codes are dialled as given and in order.
     */
    public static Forwarding parseForwarding(JSONObject data) {
        if (data == null) return null;
        String number = AppConfig.string(data, "number");
        JSONArray list = data.optJSONArray("steps");
        if (!FULL_PHONE.matcher(number).matches() || list == null) return null;
        List<ForwardStep> steps = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject step = list.optJSONObject(i);
            String code = AppConfig.string(step, "code");
            if (!Dialer.isForwardingCode(code)) return null;
            steps.add(new ForwardStep(AppConfig.string(step, "what"), code));
        }
        return new Forwarding(number, steps);
    }

    /** The JSON array text without its first count entries; "[]" when the text is not an
     *  array. */
    public static String dropFirst(int count, String jsonArray) {
        try {
            JSONArray all = new JSONArray(jsonArray);
            JSONArray kept = new JSONArray();
            for (int i = Math.max(0, count); i < all.length(); i++) kept.put(all.opt(i));
            return kept.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    /** A tel: address for a dial code; "#" must be encoded or the dialer cuts the code there. */
    public static String dialUri(String code) {
        return "tel:" + Uri.encode(code);
    }

    /** A rate as shown on its button: "1×", "1.25×". */
    public static String speedName(float rate) {
        return (rate == (int) rate ? String.valueOf((int) rate) : String.valueOf(rate)) + "\u00d7";
    }

    /** Every permission step is done (battery only once it was asked) and so is forwarding. */
    public static boolean setupFinished(Setup s) {
        return s.contacts && s.callLog && s.role && s.alerts && (s.battery || !s.batteryAsked)
                && forwardingDone(s.forwarding, s.forwardDone, s.testPassed);
    }

    /** A passed test call settles it. Otherwise every dial step must be confirmed; with no steps
     *  to dial, only the test can. */
    public static boolean forwardingDone(Forwarding forwarding, int forwardDone, boolean testPassed) {
        return testPassed || forwarding != null && !forwarding.steps.isEmpty()
                && forwardDone >= forwarding.steps.size();
    }

    /** A pairing code as parsed. The fields other than url are plain Objects, filled with the
     *  strings of the code. */
    public static final class Enrollment {
        public String url;
        public Object number, key, portal;
    }

    /** The state of this phone's setup, as MainActivity.setup reads it. offered is a bit mask of
     *  permission steps already offered during a walk. */
    public static final class Setup {
        public boolean batteryAsked, contacts, callLog, role, alerts, battery, dialPending, testPassed;
        public Forwarding forwarding;
        public int forwardDone, offered;
    }

    /** Where calls are forwarded to, and the codes to dial in order. */
    public static final class Forwarding {
        public final String number;
        public final List<ForwardStep> steps;

        public Forwarding(String number, List<ForwardStep> steps) {
            this.number = number;
            this.steps = steps;
        }

        /** The number and codes, so a change in either starts the dialling over; the step
         *  descriptions do not count. */
        public String fingerprint() {
            StringBuilder out = new StringBuilder(number);
            for (ForwardStep step : steps) out.append(' ').append(step.code);
            return out.toString();
        }
    }

    public static final class ForwardStep {
        public final String what;
        public final String code;

        public ForwardStep(String what, String code) {
            this.what = what;
            this.code = code;
        }
    }

    public static final class Alert {
        public final String title;
        public final String text;

        public Alert(String title, String text) {
            this.title = title;
            this.text = text;
        }
    }

    /** A reply outside 2xx. */
    public static final class HttpStatus extends IOException {
        public final int code;

        public HttpStatus(int code) {
            super("http " + code);
            this.code = code;
        }
    }

    /** How a note went; detail says why it failed or that it needed a retry. */
    public static final class NoteResult {
        public final boolean ok;
        public final String detail;

        public NoteResult(boolean ok, String detail) {
            this.ok = ok;
            this.detail = detail;
        }
    }
}
