// Stand-in for the app's server: the portal (/app/report, pairing, links, tickets, pages), app-config and the screening line.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Server.Device;
import server.Server.Reply;
import server.Server.Req;

final class PortalRoutes {
    private PortalRoutes() { }

    static final Map<String, String[]> PAGES = Map.of(
        "/forgot", new String[] {"Forgot your password?", "In the app, choose to sign in with a code: we text one to your phone."},
        "/terms", new String[] {"Terms", "The screener answers calls forwarded to your screening number and tells you who called."},
        "/privacy", new String[] {"Privacy", "We keep your calls and messages for 90 days and never sell them."},
        "/es/terms", new String[] {"Términos", "El filtro contesta las llamadas desviadas a su número de filtro y le dice quién llamó."},
        "/es/privacy", new String[] {"Privacidad", "Guardamos sus llamadas y mensajes 90 días y nunca los vendemos."},
        "/download", new String[] {"Download", "No app build is offered by this server."});
    static final Set<String> APP_PAGES = Set.of("/portal", "/calls", "/voicemail", "/account", "/settings", "/checkup");

    static Reply handle(Server s, Req r) {
        boolean post = "POST".equals(r.method);
        switch (r.path) {
            case "/app/report": return post ? report(s, r) : notFound();
            case "/app/connect/check", "/app/connect/use": {
                if (!post) return notFound();
                String token = r.str("token");
                Member m = s.linkTokens.get(token);
                if (m == null || m.removed) return Reply.json(404, Json.of("error", Json.of("code", "link_used", "message", "This link was used or is unknown.")));
                if (r.path.endsWith("check")) return Reply.ok(Json.of("phone", m.phone));
                s.linkTokens.remove(token);
                Map<String, Object> out = notes(m);
                out.put("code", s.code(s.pair(m)));
                return Reply.ok(out);
            }
            case "/app/code/check": {
                if (!post) return notFound();
                Device d = s.device(r);
                if (d == null) return Reply.json(401, Json.of("ok", false));
                boolean same = r.str("url").equals(s.url() + "/screener") && r.str("number").equals(d.member.phone);
                return same ? Reply.ok(Json.of("ok", true, "phone", d.member.phone)) : Reply.json(400, Json.of("ok", false));
            }
            case "/app/ticket": {
                if (!post) return notFound();
                Device d = s.device(r);
                if (d == null) return Reply.json(401, Json.of("error", Json.of("code", "sign_in")));
                String ticket = Server.random(48);
                s.tickets.put(ticket, new Object[] {d.member, local(r.str("next"), "/calls"), System.currentTimeMillis() + 120_000});
                return Reply.ok(Json.of("ticket", ticket));
            }
            case "/app/enter": {
                String ticket = r.header("x-nexus-ticket");
                if (ticket.isEmpty()) ticket = r.query.getOrDefault("ticket", "");
                Object[] t = s.tickets.remove(ticket);
                if (t == null || System.currentTimeMillis() > (Long) t[2] || ((Member) t[0]).removed) {
                    return Reply.html(403, page("Sign in", "<p>This sign-in link has expired.</p>" + signInForm("")));
                }
                return enter(s, (Member) t[0], local(r.query.getOrDefault("next", (String) t[1]), "/calls"));
            }
            default:
        }
        Member m = s.webSessions.get(cookie(r));
        if (r.path.equals("/") && post) {
            Map<String, String> f = Server.form(r.body);
            for (Member x : s.members) {
                if (x.email.equalsIgnoreCase(f.getOrDefault("email", "").trim()) && x.password != null && x.password.equals(f.get("password"))) {
                    return enter(s, x, "/portal");
                }
            }
            return Reply.html(200, page("Sign in", signInForm("That email and password don't match.")));
        }
        if (!"GET".equals(r.method)) return notFound();
        String p = r.path;
        if (p.equals("/")) return m != null ? redirect("/portal", null) : Reply.html(200, page("Sign in", signInForm("")));
        if (APP_PAGES.contains(p)) return m == null ? Reply.html(200, page("Sign in", signInForm(""))) : Reply.html(200, memberPage(m, p, r));
        String[] fixed = PAGES.get(p);
        return fixed == null ? notFound() : Reply.html(200, page(fixed[0], "<p>" + fixed[1] + "</p>"));
    }

    // --- /app/report

    private static Reply report(Server s, Req r) {
        Device d = s.devices.get(r.header("x-nexus-key"));
        if (d == null) return Reply.json(401, Json.of("error", Json.of("code", "unknown_key")));
        if (d.replaced) return Reply.ok(Json.of("keyReplaced", true));
        Map<String, Object> body = r.json();
        if (body.get("events") instanceof List<?> events) d.events.addAll(events);
        if (body.get("version") instanceof Long v) d.version = v.intValue();
        d.state = Json.write(body.get("state"));
        if (d.member.removed) return Reply.ok(Json.of("keyReplaced", false, "serviceEnded", true, "alerts", new ArrayList<>()));
        Map<String, Object> out = notes(d.member);
        out.put("keyReplaced", false);
        out.put("serviceEnded", false);
        out.put("analyticsOn", true);
        out.put("screener", s.url() + "/screener");
        int newest = s.published;
        for (Device x : s.devices.values()) newest = Math.max(newest, x.version);
        if (newest > 0) out.put("latest", Json.of("code", newest, "name", "build " + newest, "path", "/download"));
        out.put("alerts", new ArrayList<>(d.alerts));
        d.alerts.clear();
        return Reply.ok(out);
    }

    /** What a phone is told about its member: forwarding, whether it was proven, help and language. */
    private static Map<String, Object> notes(Member m) {
        Map<String, Object> out = Json.of("forwardingPassed", m.everPassed, "forwardingOff", m.forwardingOff(),
            "help", Json.of("text", t("es".equals(m.language()), "Questions? Write to us.", "¿Preguntas? Escríbanos."),
                "href", "mailto:support@help.example"),
            "language", m.language());
        Map<String, Object> forwarding = m.reportForwarding();
        if (forwarding != null) out.put("forwarding", forwarding);
        return out;
    }

    // --- app-config

    private static String t(boolean es, String en, String spanish) { return es ? spanish : en; }

    static Reply appConfig(Server s, Req r) {
        boolean es = r.es;
        String site = s.url() + (es ? "/es" : "");
        Map<String, Object> c = Json.of("lang", es ? "es" : "en", "analytics_on", true, "fcm_on", true,
            "timings", Json.of("config_refresh_seconds", 3600, "setup_poll_seconds", 3),
            "links", Json.of("privacy", site + "/privacy", "terms", site + "/terms"),
            "min_version", Json.of("android", s.minAndroid),
            "faq", List.of(
                Json.of("q", t(es, "Will my phone still ring?", "¿Mi teléfono seguirá sonando?"),
                    "a", t(es, "Yes. Calls you answer ring as always; only missed calls go to the screener.",
                        "Sí. Las llamadas que contesta suenan como siempre; solo las perdidas van al filtro.")),
                Json.of("q", t(es, "How do I stop it?", "¿Cómo lo desactivo?"),
                    "a", t(es, "Dial the **turn-off code** shown in Account.", "Marque el **código para desactivar** que aparece en Cuenta."))),
            "support", Json.of("text", t(es, "We answer within a day.", "Respondemos en un día."),
                "links", List.of(Json.of("kind", "email", "href", "mailto:support@help.example"),
                    Json.of("kind", "call", "href", "tel:+15555550100"), Json.of("kind", "text", "href", "sms:+15555550100"))),
            "flags", Json.of("voice_samples", true, "auto_test_call", true),
            "tips", Json.of("android_carrier_script", t(es,
                    "Please forward my calls to {number} when I don't answer, when I'm busy and when my phone is off.",
                    "Por favor, desvíen mis llamadas al {number} cuando no contesto, cuando estoy ocupado y cuando mi teléfono está apagado.")),
            "carrier_tips", Json.of("bluewave", t(es, "Codes work only on the mobile network, not over Wi-Fi calling.",
                "Los códigos solo funcionan en la red móvil, no con llamadas por Wi-Fi.")),
            "maker_tips", Json.of("samsung", t(es, "Turn off **Wi-Fi calling** while you dial the codes.",
                "Desactive las **llamadas por Wi-Fi** mientras marca los códigos.")));
        if (s.notice != null) c.put("notice", s.notice);
        s.configAsks.add(r.query.getOrDefault("version", ""));
        String version;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Json.write(c).getBytes(StandardCharsets.UTF_8));
            version = HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (version.equals(r.query.get("version"))) return Reply.ok(Json.of("unchanged", true, "version", version, "analytics_on", true));
        Map<String, Object> out = Json.of("version", version);
        out.putAll(c);
        return Reply.ok(out);
    }

    // --- the screening line: <url>/api

    static Reply screener(Server s, Req r) {
        Device d = s.device(r);
        if (d == null) return Reply.json(401, Json.of("ok", false, "reason", "bad key"));
        Member m = d.member;
        Map<String, String> in = "POST".equals(r.method) ? Server.form(r.body) : r.query;
        switch (in.getOrDefault("op", "")) {
            case "calls": {
                List<Object> out = new ArrayList<>();
                for (Member.Call c : m.calls) out.add(m.feedJson(c));
                return Reply.ok(Json.of("calls", out));
            }
            case "health": return Reply.ok(Json.of("ok", m.live));
            case "note": {
                String number = in.getOrDefault("number", ""), action = in.getOrDefault("action", "");
                if (action.isEmpty()) return Reply.json(400, Json.of("ok", false, "reason", "no action"));
                m.noted(number, action, "c" + Server.random(12));
                return Reply.ok(Json.of("ok", true));
            }
            default: return Reply.json(400, Json.of("ok", false, "reason", "unknown op"));
        }
    }

    // --- pages

    private static Reply enter(Server s, Member m, String next) {
        String session = Server.random(40);
        s.webSessions.put(session, m);
        return redirect(next, "screener=" + session + "; Path=/; HttpOnly; SameSite=Lax");
    }

    private static Reply redirect(String to, String cookie) {
        return new Reply(302, "text/html; charset=utf-8", new byte[0],
            cookie == null ? Map.of("Location", to) : Map.of("Location", to, "Set-Cookie", cookie));
    }

    /** A path on this site ("/x…", never "//host"), or the fallback. */
    private static String local(String next, String fallback) {
        return next != null && next.startsWith("/") && !next.startsWith("//") ? next : fallback;
    }

    private static String cookie(Req r) {
        for (String part : r.header("Cookie").split(";")) {
            String p = part.trim();
            if (p.startsWith("screener=")) return p.substring(9);
        }
        return "";
    }

    private static Reply notFound() { return Reply.html(404, page("Not found", "<p>There is no such page.</p>")); }

    static String esc(String v) {
        return String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String signInForm(String problem) {
        return (problem.isEmpty() ? "" : "<p><b>" + esc(problem) + "</b></p>")
            + "<form method=\"post\" action=\"/\"><p><input name=\"email\" type=\"email\" placeholder=\"Email\"></p>"
            + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p><p><button>Sign in</button></p></form>"
            + "<p><a href=\"/forgot\">Forgot your password?</a> · <a href=\"/terms\">Terms</a> · <a href=\"/privacy\">Privacy</a></p>";
    }

    /** A signed-in page: the same facts the app's screens show, as plain text. */
    private static String memberPage(Member m, String p, Req r) {
        List<Object> list = new ArrayList<>();
        for (Member.Call c : m.calls) if (!p.equals("/voicemail") || c.vmId != null) list.add(p.equals("/calls") ? m.callJson(c) : m.voicemailJson(c));
        Object view = switch (p) {
            case "/calls", "/voicemail" -> list;
            case "/account" -> m.accountJson();
            case "/settings" -> m.settings;
            case "/checkup" -> m.checkupJson(true).get("items");
            default -> r.query.containsKey("guide") ? m.setupJson() : m.homeJson();
        };
        StringBuilder nav = new StringBuilder("<p>");
        for (String link : List.of("/portal", "/calls", "/voicemail", "/settings", "/account", "/checkup")) {
            nav.append("<a href=\"").append(link).append("\">").append(link.substring(1)).append("</a> ");
        }
        return page(m.name + ": " + p.substring(1), "<pre style=\"white-space:pre-wrap\">" + esc(Json.write(view)) + "</pre>" + nav + "</p>");
    }
}
