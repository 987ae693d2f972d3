// Stand-in for the app's server: the member API under /app/api/v1/ (bearer sessions), plus the app's own calls there.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.Server.Device;
import server.Server.Reply;
import server.Server.Req;

final class MemberRoutes {
    private MemberRoutes() { }

    static Reply handle(Server s, Req r, String path) {
        boolean post = "POST".equals(r.method);
        // The app's own calls: key-authenticated, or open before pairing.
        switch (path) {
            case "app-config": return PortalRoutes.appConfig(s, r);
            case "app-events": {
                s.usageEvents.add(r.json());
                System.out.println("[app-events] " + names(r.json().get("events"), "name"));
                return Reply.ok(Json.of("analytics_on", true));
            }
            case "app-errors": {
                s.errorReports.add(r.json());
                System.out.println("[app-errors] " + names(r.json().get("reports"), "kind"));
                return Reply.ok(Json.of());
            }
            case "push-token": {
                Device d = s.device(r);
                if (d == null) return Reply.error(401, "sign_in", "Unknown app key.");
                // An empty token withdraws the device's token.
                d.pushToken = r.str("token");
                d.platform = r.str("platform");
                System.out.println("[push-token] " + d.platform + " " + (d.pushToken.isEmpty() ? "withdrawn" : d.pushToken));
                return Reply.ok(Json.of("ok", true));
            }
            default:
        }
        if (path.startsWith("sign-in")) return signIn(s, r, path);

        if (path.equals(s.down)) return Reply.error(503, "unavailable", "We're having trouble right now. Try again soon.");
        Member m = s.session(r);
        if (m == null) return Reply.error(401, "not_signed_in", "Please sign in again.");
        long now = Server.now();
        if (path.equals("sign-out") && post) {
            s.sessions.remove(r.header("Authorization").substring(7).trim());
            return Reply.ok(Json.of("message", "Signed out."));
        }
        if (path.equals("home")) return Reply.ok(m.homeJson());
        if (path.equals("calls") && !post) {
            String show = r.query.getOrDefault("show", "all");
            int offset = number(r.query.get("offset"), 0), limit = Math.min(50, Math.max(1, number(r.query.get("limit"), 50)));
            List<Object> page = new ArrayList<>();
            int seen = 0;
            boolean more = false;
            for (Member.Call c : m.calls) {
                if (!m.shown(c, show)) continue;
                if (seen++ < offset) continue;
                if (page.size() == limit) { more = true; break; }
                page.add(m.callJson(c));
            }
            return Reply.ok(Json.of("calls", page, "next_offset", more ? offset + limit : null));
        }
        if (path.startsWith("calls/") && !post) {
            Member.Call c = byId(m, path.substring(6), false);
            return c == null ? gone() : Reply.ok(Json.of("call", m.callJson(c)));
        }
        if (path.equals("calls/correct") || path.equals("calls/spam")) {
            // The body names the call, its voicemail, or is a whole voicemail object (id, call_id).
            Member.Call c = m.find(r.str("call_id"));
            if (c == null) c = m.find(r.str("voicemail_id"));
            if (c == null) c = m.find(r.str("id"));
            if (c == null) return gone();
            String should = path.equals("calls/spam") || r.str("should").isEmpty() ? "spam" : r.str("should");
            if (!should.equals("spam") && !should.equals("real")) return Reply.error(400, "bad_request", "Mark as spam or real.");
            m.correct(c, should, now);
            String done = should.equals("spam") ? "Marked as spam." : "Marked as a real caller.";
            return Reply.ok(Json.of("message", done, "undo", Json.of("until", m.undoUntil,
                "label", should.equals("spam") ? "Marked as spam" : "Marked as real")));
        }
        if (path.equals("calls/undo")) {
            if (!m.undo(now)) return Reply.error(409, "nothing_to_undo", "There is nothing to undo.");
            return Reply.ok(Json.of("message", "Undone."));
        }
        if (path.equals("calls/name")) {
            String number = Member.normal(r.str("number")), name = r.str("name");
            if (number == null) return Reply.error(400, "bad_number", "That is not a phone number.");
            if (name.length() > 60) return Reply.error(400, "too_long", "Names are at most 60 characters.");
            if (name.isEmpty()) m.names.remove(number); else m.names.put(number, name);
            return Reply.ok(Json.of("message", name.isEmpty() ? "Name removed." : "Name saved."));
        }
        if (path.equals("calls/delete")) {
            Member.Call c = m.find(r.str("call_id"));
            if (c == null) return gone();
            m.calls.remove(c);
            return Reply.ok(Json.of("message", "Deleted."));
        }
        if (path.equals("voicemails")) {
            List<Object> out = new ArrayList<>();
            for (Member.Call c : m.calls) if (c.vmId != null) out.add(m.voicemailJson(c));
            return Reply.ok(Json.of("voicemails", out));
        }
        if (path.startsWith("voicemails/")) {
            String[] part = path.substring(11).split("/");
            Member.Call c = byId(m, part[0], true);
            if (c == null) return gone();
            if (part.length == 1) return Reply.ok(Json.of("voicemail", m.voicemailJson(c)));
            if (part[1].equals("audio")) return wav(c.vmSeconds, 440);
            if (part[1].equals("delete") && post) {
                c.vmId = null;
                c.vmDeleted = true;
                return Reply.ok(Json.of("message", "Voicemail deleted."));
            }
            return gone();
        }
        if (path.startsWith("voice-samples/")) {
            String name = path.substring(14);
            for (int i = 0; i < Member.VOICES.length; i++) {
                if (name.equals(Member.VOICES[i][0] + ".wav")) return wav(2, 330 + 110 * i);
            }
            return gone();
        }
        if (path.equals("settings")) {
            if (!post) return Reply.ok(m.settingsJson());
            s.lastSettingsSave = r.body;
            String problem = m.saveSettings(r.json());
            if (problem != null) return Reply.error(400, "bad_setting", problem);
            Map<String, Object> out = m.settingsJson();
            out.put("message", "Saved.");
            return Reply.ok(out);
        }
        if (path.startsWith("setup")) return setup(s, m, r, path);
        if (path.equals("checkup")) {
            boolean app = false;
            for (Device d : s.devices.values()) app |= d.member == m && !d.replaced;
            return Reply.ok(m.checkupJson(app));
        }
        if (path.equals("checkup/test") && post) {
            if (!m.live) return Reply.error(409, "not_live", "Your number is not ready yet.");
            s.startTest(m);
            return Reply.ok(Json.of("message", "We're calling your phone now. Don't answer it."));
        }
        if (path.equals("account")) return Reply.ok(m.accountJson());
        if (path.equals("account/delete/code") && post) {
            m.deleteCode = Server.digits(6);
            m.deleteCodeUntil = now + 600;
            s.text(m.phone, "Your code to delete your account: " + m.deleteCode);
            return Reply.ok(Json.of("message", "We texted a code to " + Member.pretty(m.phone) + "."));
        }
        if (path.equals("account/delete") && post) {
            String password = r.json().get("password") instanceof String p ? p : null, code = r.str("code");
            boolean fine = password != null ? password.equals(m.password)
                : m.deleteCode != null && code.equals(m.deleteCode) && now < m.deleteCodeUntil;
            if (!fine) {
                return password != null
                    ? Reply.error(400, "wrong_password", "That password is not right.")
                    : Reply.error(400, "wrong_code", "That code is not right or has expired.");
            }
            List<Object> codes = m.offCodes();
            m.removed = true;
            s.members.remove(m);
            s.sessions.values().removeIf(v -> v == m);
            s.webSessions.values().removeIf(v -> v == m);
            return Reply.ok(Json.of("state", "removed", "removes_at", now, "turn_off_codes", codes,
                "message", "Your account is deleted. Turn call forwarding off so calls ring your phone as before."));
        }
        return gone();
    }

    private static Reply setup(Server s, Member m, Req r, String path) {
        if (path.equals("setup")) return Reply.ok(m.setupJson());
        String message;
        switch (path) {
            case "setup/step" -> {
                switch (r.str("action")) {
                    case "next" -> {
                        if (m.step < Member.STEPS.length - 1) m.step++; else m.guideDone = true;
                        message = m.guideDone ? "You're all set." : "Next step.";
                    }
                    case "back" -> {
                        m.guideDone = false;
                        m.step = Math.max(0, m.step - 1);
                        message = "Back one step.";
                    }
                    case "restart" -> {
                        m.guideDone = false;
                        m.step = 0;
                        message = "Starting over.";
                    }
                    default -> { return Reply.error(400, "bad_request", "Unknown step action."); }
                }
            }
            case "setup/test-call" -> {
                if (!m.live) return Reply.error(409, "not_live", "Your number is not ready yet.");
                s.startTest(m);
                message = "We're calling your phone now. Don't answer it.";
            }
            case "setup/phone" -> {
                String carrier = r.str("carrier");
                boolean known = false;
                for (String[] c : Member.CARRIERS) known |= c[0].equals(carrier);
                if (!known) return Reply.error(400, "bad_carrier", "Pick a phone company from the list.");
                m.carrier = carrier;
                message = "Phone company saved.";
            }
            default -> { return gone(); }
        }
        Map<String, Object> out = m.setupJson();
        out.put("message", message);
        return Reply.ok(out);
    }

    private static Reply signIn(Server s, Req r, String path) {
        Member m = null;
        switch (path) {
            case "sign-in/app-key" -> {
                Device d = s.device(r);
                if (d == null) return Reply.error(401, "sign_in", "This app is not connected. Sign in.");
                m = d.member;
            }
            case "sign-in" -> {
                for (Member x : s.members) if (x.email.equalsIgnoreCase(r.str("email")) && x.password != null && x.password.equals(r.json().get("password"))) m = x;
                if (m == null) return Reply.error(401, "wrong_sign_in", "That email and password don't match.");
            }
            case "sign-in/code/send" -> {
                String phone = Member.normal(r.str("phone"));
                if (phone == null) return Reply.error(400, "bad_number", "Enter your phone number.");
                for (Member x : s.members) {
                    if (!x.phone.equals(phone)) continue;
                    String code = Server.digits(6);
                    s.signInCodes.put(phone, new String[] {code, String.valueOf(Server.now() + 600)});
                    s.text(phone, "Your sign-in code: " + code);
                }
                return Reply.ok(Json.of("message", "If that number has an account, we texted it a code."));
            }
            case "sign-in/code" -> {
                String phone = Member.normal(r.str("phone"));
                String[] sent = phone == null ? null : s.signInCodes.get(phone);
                if (sent == null || !sent[0].equals(r.str("code")) || Server.now() > Long.parseLong(sent[1])) {
                    return Reply.error(400, "wrong_code", "That code is not right or has expired.");
                }
                s.signInCodes.remove(phone);
                for (Member x : s.members) if (x.phone.equals(phone)) m = x;
                if (m == null) return Reply.error(400, "wrong_code", "That code is not right or has expired.");
            }
            default -> { return gone(); }
        }
        return Reply.ok(Json.of("token", s.signIn(m), "member", Json.of("name", m.name, "email", m.email, "has_password", m.password != null)));
    }

    private static Member.Call byId(Member m, String id, boolean voicemail) {
        for (Member.Call c : m.calls) if (id.equals(voicemail ? c.vmId : c.id)) return c;
        return null;
    }

    /** The given field of each object in a posted list, for the printed line. */
    private static List<Object> names(Object list, String field) {
        List<Object> out = new ArrayList<>();
        if (list instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m.get(field));
        return out;
    }

    private static int number(String v, int fallback) {
        try { return Integer.parseInt(v); } catch (Exception e) { return fallback; }
    }

    static Reply gone() { return Reply.error(404, "not_found", "Not found."); }

    /** A short tone as a 16-bit mono 8 kHz WAV. */
    static Reply wav(int seconds, int hz) {
        int n = 8000 * Math.max(1, seconds), size = 44 + 2 * n;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        return new Reply(200, "audio/wav", b.array(), Map.of());
    }
}
