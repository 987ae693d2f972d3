// Stand-in for the app's server: the portal, the member API and the screening line, in memory, on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Server {
    public static final String EMAIL = "sam@example.com", PASSWORD = "screen-me-1", PHONE = "+15555550123";

    /** A paired phone: its app key, whose it is, and what it has told us. */
    static final class Device {
        final String key;
        final Member member;
        boolean replaced;
        int version;
        String state = "{}", pushToken = "", platform = "";
        final List<Object> events = new ArrayList<>(), alerts = new ArrayList<>();

        Device(String key, Member member) { this.key = key; this.member = member; }
    }

    /** One request, read whole. */
    static final class Req {
        String method, path, body;
        Map<String, String> query;
        com.sun.net.httpserver.Headers headers;
        boolean es;

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v.trim();
        }

        private Map<String, Object> json;

        Map<String, Object> json() {
            if (json == null) json = Json.object(body);
            return json;
        }

        String str(String key) { return json().get(key) instanceof String s ? s.trim() : ""; }
    }

    /** One reply. */
    record Reply(int status, String type, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply ok(Object value) { return json(200, value); }

        static Reply error(int status, String code, String message) {
            return json(status, Json.of("error", Json.of("code", code, "message", message)));
        }

        static Reply html(int status, String page) {
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private HttpServer http;
    private ExecutorService pool;
    private String url;
    final List<Member> members = new ArrayList<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Member> sessions = new HashMap<>(), webSessions = new HashMap<>();
    final Map<String, Member> linkTokens = new HashMap<>();
    final Map<String, Object[]> tickets = new HashMap<>(); // ticket -> {member, next page, until}
    final Map<String, String[]> signInCodes = new HashMap<>(); // phone -> {code, until}
    final List<Object> errorReports = new ArrayList<>(), usageEvents = new ArrayList<>(), configAsks = new ArrayList<>();
    String lastCode = "", lastSettingsSave = "";
    Device lastDevice;
    int alertIds;
    Map<String, Object> notice; // app-config's notice, or null
    int minAndroid = 1, published; // app-config's min_version.android; the newest build the website offers
    String down; // a member API path that answers 503 while set
    boolean testCallsReach = true;

    public static Server start(int port) throws IOException {
        Server s = new Server();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.url = "http://127.0.0.1:" + s.http.getAddress().getPort();
        s.seed();
        s.http.start();
        return s;
    }

    public String url() { return url; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // --- what the website and the network do

    /** A new enrollment code for the seeded member's phone; it replaces the key the phone had before. */
    public synchronized String newPairingCode() {
        return code(pair(members.get(0)));
    }

    /** A one-time token for the link nexus-screener://connect?t=TOKEN, as the website would text it. */
    public synchronized String newLinkToken() {
        String token = random(32);
        linkTokens.put(token, members.get(0));
        return token;
    }

    /** A pairing code for a new member, as just after sign-up: no calls and no test call yet. */
    public synchronized String newMemberPairingCode() {
        int n = members.size();
        Member m = new Member("Robin Lee", "robin" + n + "@example.com", PASSWORD, "+1555555" + (1000 + n), "+1555555" + (2000 + n));
        members.add(m);
        return code(pair(m));
    }

    /** An incoming call from this number reaches the screening line of the phone paired last (the feed op=calls
     *  then lists it). */
    public String ring(String from) { return ring(from, ""); }

    /** The same, with what the caller said to the screener. Returns the call's id. */
    public synchronized String ring(String from, String said) {
        Member m = lastDevice == null ? members.get(0) : lastDevice.member;
        return m.screen(from, said, "c" + random(12), "v" + random(12)).id;
    }

    /** The member of the phone paired last picks a phone company on the website: "northline", "bluewave", or
     *  "other" (no codes); null is none picked yet, so /app/report brings no forwarding. */
    public synchronized void carrier(String id) { lastDevice.member.carrier = id; }

    /** A notice in app-config, shown by the app until endsAt (epoch seconds); level "warning" or "info". A null
     *  id takes it down. */
    public synchronized void notice(String id, String text, String level, long endsAt) {
        notice = id == null ? null : Json.of("id", id, "text", text, "level", level, "ends_at", endsAt);
    }

    /** The member API path (e.g. "home") answers 503 until down(null), as in an outage. */
    public synchronized void down(String path) { down = path; }

    /** The oldest Android build that still works, as app-config's min_version.android says (1 at the start). */
    public synchronized void minVersion(int build) { minAndroid = build; }

    /** A newer app build is on the website: /app/report names it as latest (0: only what phones run). */
    public synchronized void publish(int build) { published = build; }

    /** Whether test calls reach the screener; false is a phone whose forwarding is off, so a waiting test fails. */
    public synchronized void testCallsReach(boolean on) { testCallsReach = on; }

    /** The last code texted to a member (sign-in or account delete), as it is printed. */
    public synchronized String lastCode() { return lastCode; }

    /** The body of the last settings save (POST /app/api/v1/settings) as JSON text, or "". */
    public synchronized String lastSettingsSave() { return lastSettingsSave; }

    /** The push token the most recently paired phone registered, or "". */
    public synchronized String pushToken() { return lastDevice == null ? "" : lastDevice.pushToken; }

    /** A call the screener is still on, like ring: op=calls lists it as "ringing" until hangUp. Returns its id. */
    public synchronized String ringing(String from) {
        Member.Call c = (lastDevice == null ? members.get(0) : lastDevice.member).screen(from, "", "c" + random(12), null);
        c.outcome = "ringing";
        return c.id;
    }

    /** The ringing call ends: the screener put it through. */
    public synchronized void hangUp(String id) {
        (lastDevice == null ? members.get(0) : lastDevice.member).find(id).outcome = "connected";
    }

    /** What the most recently paired phone last reported to /app/report: {version, state, events so far}, as JSON. */
    public synchronized String reported() {
        return lastDevice == null ? "{}" : Json.write(Json.of("version", lastDevice.version,
            "state", Json.parse(lastDevice.state), "events", lastDevice.events));
    }

    /** What the app posted to app-errors ("errors") or app-events ("usage"), or the versions it named when asking
     *  for app-config ("config", "" for a full ask): a JSON array, oldest first. */
    public synchronized String received(String what) {
        return Json.write(what.equals("errors") ? errorReports : what.equals("usage") ? usageEvents : configAsks);
    }

    // --- state helpers

    static String random(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        return b.toString();
    }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static long now() { return Instant.now().getEpochSecond(); }

    /** The enrollment code of a device: base64url, no padding, of {url, number, portal, key}. */
    String code(Device d) {
        String text = Json.write(Json.of("url", url + "/screener", "number", d.member.phone, "portal", url, "key", d.key));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    Device pair(Member m) {
        for (Device old : devices.values()) if (old.member == m) old.replaced = true;
        Device d = new Device(random(40), m);
        devices.put(d.key, d);
        lastDevice = d;
        return d;
    }

    /** The device of a live app key, or null. */
    Device device(Req r) {
        Device d = devices.get(r.header("x-nexus-key"));
        return d == null || d.replaced || d.member.removed ? null : d;
    }

    /** The member of the bearer session, or null. */
    Member session(Req r) {
        String a = r.header("Authorization");
        Member m = a.startsWith("Bearer ") ? sessions.get(a.substring(7).trim()) : null;
        return m == null || m.removed ? null : m;
    }

    String signIn(Member m) {
        String token = random(40);
        sessions.put(token, m);
        return token;
    }

    void text(String to, String what) {
        lastCode = what.replaceAll("\\D", "");
        System.out.println("[text to " + to + "] " + what);
    }

    /** A test call the network was asked to place arrives once its time has come. */
    void settle() {
        long ms = System.currentTimeMillis();
        for (Member m : members) {
            if (!"waiting".equals(m.test) || ms < m.testDue) continue;
            if (!testCallsReach) {
                m.test = "failed";
                continue;
            }
            Member.Call c = m.screen(Member.TEST_NUMBER, "This is your test call.", "c" + random(12), null);
            c.test = true;
            c.label = "test";
            c.outcome = "connected";
            c.reason = "The test call you asked for.";
            m.test = "passed";
            m.everPassed = true;
            for (Device d : devices.values()) {
                if (d.member == m && !d.replaced) d.alerts.add(Json.of("id", ++alertIds,
                    "title", "Test call passed",
                    "text", "Your calls reach the screener."));
            }
        }
    }

    void startTest(Member m) {
        m.test = "waiting";
        m.testDue = System.currentTimeMillis() + 2000;
        System.out.println("[network] test call to " + m.phone + ", forwarded to " + m.nexus);
    }

    private void seed() {
        Member m = new Member("Sam Rivera", EMAIL, PASSWORD, PHONE, "+15555550142");
        members.add(m);
        m.everPassed = true;
        m.test = "passed";
        m.guideDone = true;
        m.step = Member.STEPS.length - 1;
        long t = now();
        Member.Call spam = m.screen("+15555550177", "Hi, this is about your car's extended warranty.", "c" + random(12), null);
        spam.label = "spam";
        spam.outcome = "blocked";
        spam.reason = "Sounded like a sales pitch.";
        spam.at = t - 86_400;
        Member.Call vm = m.screen("+15555550166", "Hi Sam, it's the dental office. Please call us back to confirm Tuesday at ten.",
            "c" + random(12), "v" + random(12));
        vm.summary = "Dental office asking you to confirm Tuesday at ten.";
        vm.at = t - 7_200;
        m.names.put("+15555550155", "Alex");
        Member.Call friend = m.screen("+15555550155", "Hey, it's Alex.", "c" + random(12), null);
        friend.at = t - 600;
        m.calls.sort((a, b) -> Long.compare(b.at, a.at));
    }

    // --- HTTP

    private void handle(HttpExchange x) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getRawPath();
            r.query = form(x.getRequestURI().getRawQuery());
            r.headers = x.getRequestHeaders();
            r.es = r.header("Accept-Language").toLowerCase().startsWith("es");
            try (InputStream in = x.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                r.body = buf.toString(StandardCharsets.UTF_8);
            }
            synchronized (this) {
                settle();
                reply = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server", "Something went wrong.");
        }
        reply.headers().forEach((k, v) -> x.getResponseHeaders().add(k, v));
        if (reply.type() != null) x.getResponseHeaders().set("Content-Type", reply.type());
        byte[] body = reply.body() == null ? new byte[0] : reply.body();
        x.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
        x.close();
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("/app/api/v1/")) return MemberRoutes.handle(this, r, p.substring("/app/api/v1/".length()));
        if (p.equals("/screener/api")) return PortalRoutes.screener(this, r);
        return PortalRoutes.handle(this, r);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787).introduce();
    }

    /** Prints what a person needs to pair and sign in: the address, a pairing code, a link token. */
    public void introduce() {
        System.out.println("Stand-in server on " + url() + "  (run the app with -Dscreener.portal=" + url() + ")");
        System.out.println("  pairing code: " + newPairingCode());
        String token = newLinkToken();
        System.out.println("  link token:   " + token + "   (nexus-screener://connect?t=" + token + ")");
        System.out.println("  member:       " + EMAIL + " / " + PASSWORD + " / phone " + PHONE);
        System.out.println("  texted codes are printed below as they are sent.");
    }
}
