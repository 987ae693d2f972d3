package io.local.screener;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.zzah;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Requests to the portal and to the screening API. */
public abstract class Api {

    /** One report in flight at a time, whoever asks. */
    public static final AtomicBoolean REPORTING = new AtomicBoolean();

    /**
     * Flushes pending reports, posts the stored events and applies the reply's settings.
     * Returns the reply's alerts, or null when no report was sent.
     */
    public static JSONArray report(Context context) throws IOException, JSONException {
        if (Lang.portal(context).isEmpty()) return null; // No portal set.
        // Opened before the flag is claimed, so a failure here leaves the flag free.
        HttpURLConnection connection = (HttpURLConnection) new URL(Lang.portal(context) + "/app/report").openConnection();
        // Claims the flag atomically; a second caller gets null at once rather than waiting.
        if (!REPORTING.compareAndSet(false, true)) return null; // A report is already out.
        // A failed flush never blocks the report below.
        try {
            Reporter.sendPending(context);
        } catch (Throwable ignored) {
        }

        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String key = Lang.key(context);
            connection.setRequestProperty("x-nexus-key", key);
            // The stored events string is already a JSON array and goes in as is.
            String events;
            // The events string is read once; the same text is sent and later counted, so events
            // stored after this read stay for the next report.
            synchronized (Lang.class) {
                events = context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE)
                        .getString("events", "[]");
            }
            // Version and state go in unquoted, so each must already be valid JSON text; for
            // example {"events":[],"version":42,"state":...}.
            String payload = "{\"events\":" + events
                    + ",\"version\":" + Phone.versionCode(context)
                    + ",\"state\":" + Phone.state(context) + "}";
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Any non-2xx status is recorded and thrown before the reply is parsed, so no settings
            // below are applied.
            if (status < 200 || status > 299) {
                Reporter.httpStatus(context, status);
                throw new IOException("HTTP " + status);
            }
            JSONObject reply = new JSONObject(readCapped(connection));
            // Sent events are dropped only when the key was not replaced.
            var keyReplaced = reply.optBoolean("keyReplaced");
            if (!keyReplaced) {
                // Removes as many events as were sent, counted from the string read above rather
                // than from the current store.
                Lang.removeSentEvents(context, new JSONArray(events).length());
                // A failure here leaves the crash list as it was and does not stop the settings
                // below.
                try {
                    var told = Reporter.unforwardedCrashes(events);
                    if (!told.isEmpty()) {
                        synchronized (Reporter.SENDING) {
                            Reporter.dropTold(context, told);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            if (reply.has("analyticsOn")) Usage.setOn(context, reply.optBoolean("analyticsOn"));
            // Written on every successful reply; a missing field stores false.
            context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).edit()
                    .putBoolean("keyReplaced", keyReplaced).apply();
            if (reply.has("serviceEnded")) {
                var ended = reply.optBoolean("serviceEnded");
                context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).edit()
                        .putBoolean("ended", ended).apply();
            }
            if (reply.has("forwarding")) { Lang.saveForwarding(context, reply.optJSONObject("forwarding")); }
            if (reply.has("forwardingPassed")) {
                Lang.p(context).edit().putBoolean("testPassed", reply.optBoolean("forwardingPassed")).apply();
            }
            Lang.savePortalNotes(context, reply);
            // Only if the key did not change while the report was out.
            if (reply.has("screener") && key.equals(Lang.key(context))) {
                Lang.moveScreener(context, reply.optString("screener"));
            }
            // Stores the reply's "latest" entry.
            var latest = reply.optJSONObject("latest");
            if (latest != null) {
                context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).edit()
                        .putLong("latest", latest.optLong("code"))
                        .putString("latestName", latest.optString("name"))
                        .putString("latestPath", latest.optString("path"))
                        .apply();
            }
            // Null when "alerts" is absent or not an array.
            return reply.optJSONArray("alerts");
        } finally {
            connection.disconnect();
            REPORTING.set(false);
        }
    }

    /** GET with the body as query, or a POST carrying it as a form body. */
    public static String send(Context context, String method, String body,
                              int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // The match is case-sensitive. Any other method puts the body in the query string as
        // given, so callers must encode it.
        boolean post = method.equals("POST");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                Lang.url(context) + "/api" + (post ? "" : "?" + body)
        ).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestProperty("x-nexus-key", Lang.key(context));
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // The status travels in the exception so postNote can tell a server error from other
            // failures.
            if (status < 200 || status > 299) throw new Rules.HttpStatus(status);
            return readCapped(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** A POST whose timeouts are bounded by the time left until the deadline. */
    public static String sendBy(Context context, String body, long deadline) throws IOException {
        // With 5 s left, connect gets 2000 ms and read gets 5000 ms. Once the deadline has passed,
        // both get 100 ms. The min with Integer.MAX_VALUE keeps the int cast from overflowing.
        long left = deadline - System.currentTimeMillis();
        return send(context, "POST", body,
                (int) Math.max(100, Math.min(left, 2000)),   // connect
                (int) Math.max(100, Math.min(left, Integer.MAX_VALUE)));
    }

    /** A status and a body; status 0 when a link request failed. */
    public static final class LinkReply {
        public final int status;
        public final Object body;   // An org.json value, a ConnectionResult, or null.
        public Rules.Enrollment enrollment;   // Set by link(): the decoded code of a 200 reply, else null.

        public LinkReply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        /**
         * The arguments come in the reverse order of the other constructor, and the body must be
         * non-null.
         */
        public LinkReply(ConnectionResult body, int status) {
            zzah.checkNotNull(body);
            this.body = body;
            this.status = status;
        }
    }

    /** Posts the token to /app/connect/ followed by the code. */
    public static LinkReply connectLink(String code, String token) {
        try {
            return portalPost("/app/connect/" + code, null, new JSONObject().put("token", token));
        } catch (JSONException e) {
            return new LinkReply(0, null);
        }
    }

    /** Uses a website link token (/app/connect/use); a 200 reply's code comes back decoded as enrollment. */
    public static LinkReply link(Context context, String token) {
        LinkReply reply = connectLink("use", token);
        // A code that does not decode leaves enrollment null, which the caller shows as a used link.
        if (reply.status == 200) reply.enrollment = MainActivity.decode(((JSONObject) reply.body).optString("code"));
        return reply;
    }

    /**
     * Checks a code with the portal (/app/code/check, under the code's own key) and saves it.
     * Returns the problem to show, or null once the code is saved.
     */
    public static String connect(Context context, Rules.Enrollment code) {
        LinkReply reply = portalPost("/app/code/check", (String) code.key,
                new JSONObject(Map.of("url", code.url, "number", code.number)));
        // 429 is too many tries; no reply, a server error or a 200 without ok leave the code
        // unchecked; any other status means the code is wrong.
        if (reply.status == 429) return context.getString(R.string.code_too_many);
        if (reply.status == 0 || reply.status >= 500
                || reply.status == 200 && !((JSONObject) reply.body).optBoolean("ok")) {
            return context.getString(R.string.code_unchecked);
        }
        if (reply.status != 200) return context.getString(R.string.code_wrong);
        try {
            Lang.save(context, code);
            return null;
        } catch (Exception e) {
            return context.getString(R.string.couldnt_save);
        }
    }

    /**
     * Asks for a sign-in ticket for an app page (/app/ticket). Returns the address that enters the
     * portal with it, or null when no good ticket came back.
     */
    public static String ticket(Context context, String page) {
        LinkReply reply = portalPost("/app/ticket", Lang.key(context),
                new JSONObject(Map.of("next", page, "play", false)));
        String ticket = reply.status == 200 ? ((JSONObject) reply.body).optString("ticket") : "";
        // Only 32 to 64 letters, digits, '_' or '-' are accepted, so the ticket needs no encoding.
        return ticket.matches("[A-Za-z0-9_-]{32,64}") ? Rules.PORTAL + "/app/enter?ticket=" + ticket : null;
    }

    /** Ends the member session on the server; nothing is sent without a token. */
    public static void signOut(Context context, String token) {
        new UsageRunnable(context, token, 8).run();
    }

    /**
     * Reports every 3 s, for up to 30 s, until a report brings the forwarding codes. When none can
     * come (the key was replaced, or no portal is stored) the walk ends, so it stops asking.
     */
    public static void offCodes(Context context) {
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        while (Lang.forwarding(context) == null && !Lang.p(context).getBoolean("keyReplaced", false)
                && !Lang.portal(context).isEmpty() && SystemClock.elapsedRealtime() < deadline) {
            Checker.reportAndAlert(context);
            if (Lang.forwarding(context) != null) break;
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (Lang.forwarding(context) == null
                && (Lang.p(context).getBoolean("keyReplaced", false) || Lang.portal(context).isEmpty())) {
            Lang.endWalk(context);
        }
    }

    /** Posts JSON to PORTAL + path, with the key when one is given. */
    public static LinkReply portalPost(String path, String key, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Rules.PORTAL + path).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (key != null) connection.setRequestProperty("x-nexus-key", key);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only status 200 parses a body; another 2xx status comes back with a null body.
            return status != 200
                    ? new LinkReply(status, null)
                    : new LinkReply(status, new JSONObject(readCapped(connection)));
        } catch (Exception e) {
            // Any failure, a malformed body included, yields status 0.
            return new LinkReply(0, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Calls /app/api/v1/ followed by the op: a POST of the JSON body, or a GET when it is null. */
    public static JSONObject appApi(Context context, String op, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(Rules.PORTAL + "/app/api/v1/" + op).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            var key = Lang.key(context);
            // With an empty key the header is left out.
            if (!key.isEmpty()) connection.setRequestProperty("x-nexus-key", key);
            connection.setRequestProperty("Accept-Language", Lang.of(context));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) throw new Rules.HttpStatus(status);
            return new JSONObject(readCapped(connection));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts this phone's push token to /app/api/v1/push-token while appconfig "fcmOn" is on, or
     * an empty token to withdraw it when off. Failures go to Reporter.caught, which drops network
     * ones.
     */
    public static void registerFcm(Context context) {
        try {
            boolean on = AppConfig.prefs(context).getBoolean("fcmOn", false);
            String token = on ? com.google.android.gms.tasks.Tasks.await(
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()) : "";
            appApi(context, "push-token", new JSONObject().put("token", token).put("platform", "android"));
        } catch (Exception e) {
            Reporter.caught(context, e);
        }
    }

    /** Reports an action for a number; failures come back as a result, never thrown. */
    public static Rules.NoteResult note(Context context, String number, String verdict, long deadline) {
        // Both values are URL-encoded. An encoding failure also ends as an "error" result.
        try {
            return postNote(context,
                    "op=note&action=" + URLEncoder.encode(verdict, "UTF-8")
                            + "&number=" + URLEncoder.encode(number, "UTF-8"), deadline);
        } catch (Exception e) {
            return new Rules.NoteResult(false, "error");
        }
    }

    /**
     * Posts a note body, retrying once on a server or network failure while at least 1.2 s
     * remain before the deadline.
     */
    public static Rules.NoteResult postNote(Context context, String body, long deadline) {
        // No request is made without a key.
        if (Lang.key(context).isEmpty()) return new Rules.NoteResult(false, "no key");
        String firstMark = null;
        while (true) {
            // Why this attempt failed.
            String transientMark = null;
            try {
                var reply = new JSONObject(sendBy(context, body, deadline));
                if (reply.optBoolean("ok")) return new Rules.NoteResult(true,
                        firstMark != null ? "after " + firstMark : "");
                // The reason is lowercased, stripped to letters and underscores, and cut to 32
                // characters. For example, "Rate-Limit!" becomes the mark "ok:false:ratelimit".
                var lowercase = reply.optString("reason").toLowerCase(Locale.ROOT)
                        .replaceAll("[^a-z_]", "");
                transientMark = "ok:false" + (lowercase.isEmpty() ? "" : ":" + lowercase
                        .substring(0, Math.min(32, lowercase.length())));
            } catch (Exception e) {
                // Subclasses come before IOException, which would otherwise match them.
                // SocketTimeoutException precedes InterruptedIOException, and the connect cases
                // precede SocketException.
                transientMark = switch (e) {
                    case Rules.HttpStatus httpStatus -> "http " + httpStatus.code;
                    case SocketTimeoutException timeout ->
                            timeout.getMessage() != null && timeout.getMessage().startsWith("failed to connect")
                                    ? "connect timeout"
                                    : "timeout";
                    case UnknownHostException dns -> "dns";
                    case SSLException tls -> "tls";
                    case ConnectException refused -> "connect";
                    case NoRouteToHostException route -> "connect";
                    case InterruptedIOException interrupted -> "timeout";
                    case SocketException socket -> "socket";
                    case IOException io -> "io";
                    case JSONException json -> "bad reply";
                    default -> "error";
                };
            }
            if (transientMark == null) return new Rules.NoteResult(true, firstMark != null
                    ? "after " + firstMark : "");
            if (firstMark != null) return new Rules.NoteResult(false,
                    firstMark + ", then " + transientMark);   // Second failure: report both.
            // Retry only a server error or a network failure, and only with 1.2 s left.
            if (deadline - System.currentTimeMillis() < 1200L
                    || (transientMark.startsWith("http ")
                            ? !transientMark.startsWith("http 5")
                            : !Rules.NETWORK_FAILURES.contains(transientMark))) {
                return new Rules.NoteResult(false, transientMark);
            }
            // The first failure is kept and the loop makes at most two attempts. A double failure
            // reads like "timeout, then http 503".
            firstMark = transientMark;
        }
    }

    /** Reads the reply without line breaks, failing once it passes 1 MiB of characters. */
    public static String readCapped(HttpURLConnection connection) throws IOException {
        var text = new StringBuilder();
        try (var reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            char[] chunk = new char[8192];
            int n;
            while ((n = reader.read(chunk)) != -1) {
                // CR and LF are dropped, so a reply spread over several lines is joined into one
                // string.
                for (int i = 0; i < n; i++) if (chunk[i] != '\n' && chunk[i] != '\r') text.append(chunk[i]);
                // Checked after each chunk, so the text can pass 1,048,576 characters by up to
                // 8192 before the throw.
                if (text.length() > 1 << 20) throw new IOException("reply too long");
            }
        }
        return text.toString();
    }
}
