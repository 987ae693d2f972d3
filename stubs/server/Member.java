// Stand-in for the app's server: one member's account, calls, voicemails, settings and setup progress.
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one member's state in memory and turns it into the maps that the member API and the
 * screening line send back. screen() files each new call at the front of calls. It labels the call
 * spam from the refuse list or spam marks, real from the ring list or named numbers, and unsure
 * otherwise, and the settings pick hang-up, voicemail or ring; noted() reuses it for calls the
 * phone handled. correct() and undo() share the undo fields, so one correction can be taken back
 * within 60 seconds. The carrier row gives the forwarding codes built around the screening number,
 * and saveSettings checks every change before it stores any.
 */
final class Member {
    static final String TEST_NUMBER = "+15555550199";
    static final String[] STEPS = {"forward", "contact", "allow", "test", "app"};
    // Carrier id, name, the code that turns forwarding on (before and after the number) and the one that turns it off.
    static final String[][] CARRIERS = {{"northline", "Northline Mobile", "*71", "", "*73"},
        {"bluewave", "Bluewave Wireless", "*21*1", "#", "##21#"}, {"other", "Another company", "", "", ""}};
    static final String[][] VOICES = {{"ava", "Ava"}, {"leo", "Leo"}, {"sol", "Sol"}};
    static final String[][] ZONES = {{"America/New_York", "Eastern"}, {"America/Chicago", "Central"},
        {"America/Denver", "Mountain"}, {"America/Phoenix", "Arizona"}, {"America/Los_Angeles", "Pacific"},
        {"America/Anchorage", "Alaska"}, {"Pacific/Honolulu", "Hawaii"}};

    static final class Call {
        String id, from = "", outcome, label, summary = "", speech = "", reason = "", vmId, transcript = "";
        long at;
        int vmSeconds;
        boolean withheld, vmDeleted, test;
    }

    final String email, phone, nexus;
    String name, password, carrier = "northline";
    final long since = Instant.now().getEpochSecond();
    boolean removed, live = true;
    final Map<String, Object> settings = new LinkedHashMap<>();
    final List<Call> calls = new ArrayList<>(); // newest first
    final Map<String, String> names = new HashMap<>();
    final Set<String> spamNumbers = new HashSet<>();
    // The last correction, which calls/undo takes back while it is open.
    Call undoCall;
    String undoLabel;
    boolean undoWasSpam;
    long undoUntil;
    // Setup guide and test call.
    int step;
    boolean guideDone, everPassed;
    String test = "none";
    long testDue;
    // A texted delete code and when it stops working.
    String deleteCode;
    long deleteCodeUntil;

    Member(String name, String email, String password, String phone, String nexus) {
        this.name = name;
        this.email = email;
        this.password = password;
        this.phone = phone;
        this.nexus = nexus;
        settings.putAll(Json.of("quiet_hours", false, "quiet_start", "22:00", "quiet_end", "07:00",
            "spam_action", "hangup", "unsure_action", "voicemail", "voice", "ava",
            "ring_numbers", new ArrayList<>(), "block_numbers", new ArrayList<>(), "custom_instructions", "",
            "blocked_phrases", new ArrayList<>(), "trusted_phrases", new ArrayList<>(),
            "time_zone", "America/New_York", "language", "en"));
    }

    static String pretty(String e164) {
        String d = e164 == null ? "" : e164.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
        return d.length() == 10 ? "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6) : e164;
    }

    /** +1 and ten digits for a US number typed any way; null when it is not a phone number. */
    static String normal(String typed) {
        String d = typed == null ? "" : typed.replaceAll("\\D", "");
        if (d.length() == 10) return "+1" + d;
        if (d.length() == 11 && d.startsWith("1")) return "+" + d;
        return d.length() >= 11 && d.length() <= 15 && typed.trim().startsWith("+") ? "+" + d : null;
    }

    String language() { return "es".equals(settings.get("language")) ? "es" : "en"; }

    @SuppressWarnings("unchecked")
    List<Object> list(String key) { return (List<Object>) settings.get(key); }

    // --- calls

    Call find(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Call c : calls) if (id.equals(c.id) || id.equals(c.vmId)) return c;
        return null;
    }

    /** A call as the screening line handles it, by the member's lists and settings. */
    Call screen(String from, String said, String callId, String vmId) {
        Call c = new Call();
        c.id = callId;
        c.at = Instant.now().getEpochSecond();
        String number = normal(from);
        c.withheld = number == null;
        c.from = number == null ? "" : number;
        c.speech = said == null ? "" : said.trim();
        c.summary = c.speech.length() > 80 ? c.speech.substring(0, 77) + "..." : c.speech;
        boolean voicemail;
        if (!c.withheld && (list("block_numbers").contains(c.from) || spamNumbers.contains(c.from))) {
            c.label = "spam";
            c.reason = list("block_numbers").contains(c.from) ? "On your always-refuse list." : "You marked this number as spam.";
            voicemail = "voicemail".equals(settings.get("spam_action"));
            c.outcome = voicemail ? "voicemail" : "blocked";
        } else if (!c.withheld && (list("ring_numbers").contains(c.from) || names.containsKey(c.from))) {
            c.label = "real";
            c.reason = list("ring_numbers").contains(c.from) ? "On your always-ring list." : "A number you named.";
            c.outcome = "connected";
            voicemail = false;
        } else {
            c.label = "unsure";
            c.reason = "Not sure who this is.";
            voicemail = !"ring".equals(settings.get("unsure_action"));
            c.outcome = voicemail ? "voicemail" : "connected";
        }
        if (voicemail && vmId != null) {
            c.vmId = vmId;
            c.vmSeconds = 2;
            c.transcript = c.speech;
        }
        calls.add(0, c);
        return c;
    }

    /** A call the phone handled itself and noted to the screening line (op=note): it rang, or was refused. */
    Call noted(String number, String action, String callId) {
        Call c = screen(number, "", callId, null);
        boolean refused = action.matches("(?i).*(block|reject|refuse|spam|hang).*");
        c.label = refused ? "spam" : "real";
        c.outcome = refused ? "refused" : "answered";
        c.reason = refused ? "Refused on your phone." : "Rang on your phone.";
        return c;
    }

    String callerText(Call c) {
        if (names.containsKey(c.from)) return names.get(c.from);
        if (c.test) return "Test call";
        return c.withheld ? "Hidden number" : pretty(c.from);
    }

    static String tag(Call c) {
        return switch (c.label) {
            case "spam" -> "Spam";
            case "real" -> "Real caller";
            case "test" -> "Test";
            default -> "Not sure";
        };
    }

    static String outcomeText(Call c) {
        return switch (c.outcome) {
            case "blocked" -> "Hung up on";
            case "refused" -> "Refused by your phone";
            case "voicemail" -> "Took a message";
            case "connected" -> "Put through to you";
            case "answered" -> "Rang your phone";
            default -> "Hung up before speaking";
        };
    }

    Map<String, Object> callJson(Call c) {
        return Json.of("id", c.id, "at", c.at, "caller_text", callerText(c), "tag", tag(c), "label", c.label,
            "summary", c.summary, "number", c.from, "outcome_text", outcomeText(c), "reason", c.reason,
            "speech", c.speech, "voicemail_id", c.vmId, "voicemail_seconds", c.vmSeconds,
            "can_mark_not_spam", "spam".equals(c.label), "can_mark_spam", !"spam".equals(c.label) && !c.test,
            "can_name", !c.withheld && !c.test, "withheld", c.withheld);
    }

    Map<String, Object> voicemailJson(Call c) {
        return Json.of("id", c.vmId, "caller_text", callerText(c), "at", c.at, "seconds", c.vmSeconds,
            "transcript", c.transcript, "summary", c.summary, "number", c.from,
            "can_mark_spam", !"spam".equals(c.label) && !c.test, "call_id", c.id);
    }

    /** The screening line's own view of a call (op=calls): ISO times and the recording's id. */
    Map<String, Object> feedJson(Call c) {
        return Json.of("id", c.id, "recordingSid", c.vmId == null ? "" : c.vmId, "at", Instant.ofEpochSecond(c.at).toString(),
            "outcome", c.outcome, "transcribed", true, "withheld", c.withheld, "from", c.from,
            "name", names.getOrDefault(c.from, ""), "label", c.label, "summary", c.summary, "transcript", c.transcript,
            "emptyVoicemail", c.vmId != null && c.transcript.isEmpty() && c.vmSeconds == 0, "voicemailDeleted", c.vmDeleted);
    }

    boolean shown(Call c, String show) {
        return switch (show) {
            case "blocked" -> "spam".equals(c.label) || c.outcome.matches("blocked|refused");
            case "rang" -> c.outcome.matches("connected|answered");
            case "messages" -> c.vmId != null;
            default -> true;
        };
    }

    /** Sets the label by hand and keeps what it was, for one undo. */
    void correct(Call c, String should, long now) {
        undoCall = c;
        undoLabel = c.label;
        undoWasSpam = spamNumbers.contains(c.from);
        undoUntil = now + 60;
        c.label = should;
        if (!c.from.isEmpty()) {
            if ("spam".equals(should)) spamNumbers.add(c.from); else spamNumbers.remove(c.from);
        }
    }

    boolean undo(long now) {
        if (undoCall == null || now >= undoUntil) return false;
        undoCall.label = undoLabel;
        if (!undoCall.from.isEmpty()) {
            if (undoWasSpam) spamNumbers.add(undoCall.from); else spamNumbers.remove(undoCall.from);
        }
        undoCall = null;
        return true;
    }

    // --- forwarding and setup

    String[] carrierRow() {
        for (String[] c : CARRIERS) if (c[0].equals(carrier)) return c;
        return CARRIERS[CARRIERS.length - 1];
    }

    /** The code that turns forwarding on to the screening number, as dialed and spaced; null for no codes. */
    String[] onCode() {
        String[] c = carrierRow();
        String d = nexus.substring(2);
        return c[2].isEmpty() ? null : new String[] {c[2] + d + c[3],
            c[2] + " " + d.substring(0, 3) + " " + d.substring(3, 6) + " " + d.substring(6) + (c[3].isEmpty() ? "" : " " + c[3])};
    }

    List<Object> offCodes() {
        String off = carrierRow()[4];
        return off.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(Json.of("code", off, "spaced", off)));
    }

    /** The forwarding record /app/report and the connect link hand the app: no steps when the phone company has
     *  no codes (the member asks the company instead); null while no phone company is picked. */
    Map<String, Object> reportForwarding() {
        if (carrier == null) return null;
        String[] on = onCode();
        return Json.of("number", nexus, "steps", on == null ? List.of() : List.of(Json.of("what", "Forward missed calls", "code", on[0])));
    }

    String setupState() {
        return !everPassed ? "setting_up" : "failed".equals(test) ? "not_reaching" : "working";
    }

    boolean forwardingOff() { return "not_reaching".equals(setupState()); }

    Map<String, Object> setupJson() {
        List<Object> steps = new ArrayList<>(), carriers = new ArrayList<>();
        String[] on = onCode();
        if (on != null) steps.add(Json.of("what", "Forward missed calls", "on", Json.of("code", on[0], "spaced", on[1])));
        for (String[] c : CARRIERS) carriers.add(Json.of("id", c[0], "name", c[1]));
        return Json.of("live", live, "state", setupState(),
            "guide", Json.of("done", guideDone, "step", step, "step_id", STEPS[step], "steps", List.of(STEPS)),
            "test", Json.of("state", test, "can_start", live, "retesting", everPassed),
            "forwarding", Json.of("has_codes", !steps.isEmpty(), "call_your_carrier", steps.isEmpty(), "steps", steps),
            "carrier_unproven", false, "carrier", carrier, "carrier_name", carrierRow()[1],
            "carriers", carriers, "nexus_number", nexus, "nexus_number_pretty", pretty(nexus),
            "contact_name", "Call screener");
    }

    // --- pages of the member API

    Map<String, Object> homeJson() {
        int spam = 0, silent = 0, real = 0, vms = 0;
        long last = 0;
        for (Call c : calls) {
            if ("spam".equals(c.label)) spam++;
            if ("real".equals(c.label)) real++;
            if ("dropped".equals(c.outcome)) silent++;
            if (c.vmId != null) vms++;
            if (!c.outcome.matches("answered|refused")) last = Math.max(last, c.at); // reached the screener
        }
        return Json.of("alerts", new ArrayList<>(), "setup", Json.of("state", setupState()), "status", "active",
            "status_name", "Active", "payment_problem", false, "grace_until", 0, "service_ends_at", 0,
            "stats", Json.of("spam", spam, "silent", silent, "real", real, "voicemails", vms),
            "nexus_number_pretty", pretty(nexus), "last_forward_at", last, "live", live, "retention_days", 90);
    }

    String zoneName() {
        for (String[] z : ZONES) if (z[0].equals(settings.get("time_zone"))) return z[1];
        return String.valueOf(settings.get("time_zone"));
    }

    Map<String, Object> accountJson() {
        return Json.of("name", name, "email", email, "has_password", password != null, "phone_pretty", pretty(phone),
            "carrier_name", carrierRow()[1], "status", "active", "status_name", "Active",
            "time_zone_name", zoneName(), "member_since", since, "service_ends_at", 0, "removes_at", 0,
            "turn_off_codes", offCodes());
    }

    static Map<String, Object> choices() {
        List<Object> voices = new ArrayList<>(), zones = new ArrayList<>();
        for (String[] v : VOICES) voices.add(Json.of("id", v[0], "name", v[1], "sample_path", "/app/api/v1/voice-samples/" + v[0] + ".wav"));
        for (String[] z : ZONES) zones.add(Json.of("id", z[0], "name", z[1]));
        return Json.of("voices", voices, "time_zones", zones,
            "languages", List.of(Json.of("id", "en", "name", "English"), Json.of("id", "es", "name", "Español")));
    }

    Map<String, Object> settingsJson() {
        return Json.of("settings", Json.parse(Json.write(settings)), "choices", choices(),
            "limits", Json.of("instruction_chars", 1000, "phrase_chars", 100));
    }

    /** Checks and stores the changed settings; returns a problem text, or null when saved. */
    String saveSettings(Map<String, Object> changes) {
        Map<String, Object> next = new LinkedHashMap<>(settings);
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (!settings.containsKey(k)) continue;
            boolean fine = switch (k) {
                case "quiet_hours" -> v instanceof Boolean;
                case "quiet_start", "quiet_end" -> String.valueOf(v).matches("([01]\\d|2[0-3]):[0-5]\\d");
                case "spam_action" -> String.valueOf(v).matches("hangup|voicemail");
                case "unsure_action" -> String.valueOf(v).matches("voicemail|ring");
                case "voice" -> has(VOICES, v);
                case "time_zone" -> has(ZONES, v);
                case "language" -> String.valueOf(v).matches("en|es");
                case "custom_instructions" -> v instanceof String s && s.length() <= 1000;
                default -> v instanceof List;
            };
            if (!fine) return "That " + k.replace('_', ' ') + " can't be saved.";
            List<Object> kept = new ArrayList<>();
            if (v instanceof List<?> lines) for (Object o : lines) {
                String line = o instanceof String s ? s.trim() : "", n = k.endsWith("_numbers") ? normal(line) : line;
                if (n == null) return o + " is not a phone number.";
                if (n.isEmpty() || n.length() > 100) return "Each phrase must be 1 to 100 characters.";
                if (!kept.contains(n)) kept.add(n);
            }
            next.put(k, v instanceof List ? kept : v);
        }
        settings.putAll(next);
        return null;
    }

    private static boolean has(String[][] rows, Object id) {
        for (String[] r : rows) if (r[0].equals(id)) return true;
        return false;
    }

    Map<String, Object> checkupJson(boolean appConnected) {
        List<Object> items = List.of(
            item(live ? "ok" : "warn", "Your screening number", live ? pretty(nexus) : "Still being set up.", "", ""),
            "working".equals(setupState()) ? item("ok", "Calls reach us", "Your last test call came through.", "", "")
                : item(everPassed ? "bad" : "warn", "Forwarding not proven", "Turn on forwarding, then make a test call.",
                    "setup_forward", "Set up forwarding"),
            appConnected ? item("ok", "This app is connected", "", "", "")
                : item("warn", "No app connected", "Connect the app from the website.", "setup", "Open setup"),
            item("ok", "Calls screened", String.valueOf(calls.size()), "", ""));
        return Json.of("items", items, "can_test", live);
    }

    private static Map<String, Object> item(String state, String title, String detail, String screen, String button) {
        return Json.of("state", state, "title", title, "detail", detail, "screen", screen, "button", button);
    }
}
