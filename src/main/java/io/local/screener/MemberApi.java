/*
 * Wraps JSON calls to the portal's API over HttpURLConnection, using a bearer token that token()
 * gets on demand by signing in with the saved app key. get and post go through call, which retries
 * once after a 401 not_signed_in by forgetting the token and signing in again. send and audioOnce
 * both build their connections with open, turn non-2xx replies into a Problem through problem(),
 * and turn other exceptions into a Problem through failed(). run executes a Task on a shared
 * three-thread pool and hands the value or Problem back on the activity's UI thread. Reading the
 * token, signing in and forgetting the token all hold the SIGNING_IN lock, so they never
 * interleave.
 */
package io.local.screener;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public abstract class MemberApi {
    /**
     * Work that run() executes off the UI thread; a Problem it throws is caught and handed to
     * Done.
     */
    public interface Task { Object run() throws Problem; }

    /**
     * problem is non-null only when the task threw a Problem, and value is then null.
     */
    public interface Done { void done(Object value, Problem problem); }

    public static final class Problem extends Exception {
        /**
         * HTTP status, or 0 when the failure came from the device or an unusable reply rather than
         * from a server status.
         */
        public final int status;
        /**
         * Either the server's error.code or one set here, such as not_signed_in, sign_in, offline,
         * cant_reach, server or not_found.
         */
        public final String code;

        public Problem(int status, String code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    public static final String BASE = Rules.PORTAL + "/app/api/v1/";
    /**
     * Allows 2 to 64 ASCII letters or digits: "ab12" passes, while "a" and "ab-1" fail.
     */
    public static final Pattern ID = Pattern.compile("[A-Za-z0-9]{2,64}");
    /**
     * Shared by every run() call, so at most three tasks run at once and the rest wait in the
     * queue.
     */
    public static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    public static final Object SIGNING_IN = new Object(); // one sign-in at a time
    // Path of a voice sample under the API.
    public static final Pattern SAMPLE = Pattern.compile("/app/api/v1/(voice-samples/[A-Za-z0-9_.-]{1,80}\\.wav)");

    public static JSONObject get(Context app, String path) throws Problem {
        return call(app, "GET", path, null);
    }

    public static JSONObject post(Context app, String path, JSONObject body) throws Problem {
        return call(app, "POST", path, body != null ? body : new JSONObject());
    }

    // One retry: if the server no longer knows the token, drop it and sign in afresh.
    public static JSONObject call(Context app, String method, String path, JSONObject body)
            throws Problem {
        // torn records the token actually sent, so forget clears only that token and not one
        // another thread has already renewed.
        String token = token(app), torn = token;
        try {
            return send(app, method, path, body, token, null);
        } catch (Problem e) {
            // Only this exact status and code pair triggers the retry; every other Problem,
            // including a 401 with another code, propagates unchanged.
            if (e.status != 401 || !"not_signed_in".equals(e.code)) throw e;
            forget(app, torn);
            // With the session cleared, token(app) signs in again with the app key or throws a
            // sign_in Problem; a second failure here propagates with no further retry.
            return send(app, method, path, body, token(app), null);
        }
    }

    // Clears the session only if it still holds the given token.
    public static void forget(Context app, String torn) {
        synchronized (SIGNING_IN) {
            // If another thread has already stored a newer token, that session is kept.
            if (torn.equals(Session.token(app))) Session.clear(app);
        }
    }

    // Downloads audio into the given file, at most 25 MiB; the file is removed on failure.
    public static void audioOnce(Context app, String path, String token, File into) throws Problem {
        HttpURLConnection c = null;
        try {
            c = open(app, "GET", path, token, null);
            c.setRequestProperty("Accept", "audio/*");
            // Raises the 25 s read timeout set in open, because audio bodies are much larger than
            // JSON replies.
            c.setReadTimeout(60_000);
            int status = c.getResponseCode();
            if (status < 200 || status > 299) {
                Reporter.httpStatus(app, status);
                throw problem(app, status, c.getErrorStream());
            }
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(into)) {
                long n = 0;
                for (byte[] buf = new byte[16384]; ; ) {
                    int got = in.read(buf);
                    if (got == -1) break;
                    // 26,214,400 bytes is 25 × 1024 × 1024; the check runs before the write, so
                    // the chunk that crosses the cap is never written, and the catch below then
                    // deletes the file.
                    if ((n += got) > 26_214_400L) throw new IOException("too long");
                    out.write(buf, 0, got);
                }
            }
        } catch (Problem e) {
            // A Problem here comes from a non-2xx status; any partly written file is removed
            // before rethrowing.
            into.delete();
            throw e;
        } catch (Exception e) {
            into.delete();
            // This also covers the size-cap IOException, which failed() maps to cant_reach unless
            // the device is offline.
            throw failed(app, e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static JSONObject send(Context app, String method, String path, JSONObject body, String token, String key) throws Problem {
        HttpURLConnection c = null;
        try {
            c = open(app, method, path, token, key);
            // get passes a null body, so no request body is written; post always passes an object,
            // so it sends at least "{}".
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            if (status < 200 || status > 299) {
                Reporter.httpStatus(app, status);
                // getErrorStream can be null; read then returns "" and problem() falls back to its
                // generic messages.
                throw problem(app, status, c.getErrorStream());
            }
            // A 2xx body that is not a JSON object throws here and is reported, then mapped by
            // failed() to the server code.
            return new JSONObject(read(c.getInputStream()));
        } catch (Problem e) {
            // Rethrown as it is, so the generic catch below neither reports it again nor rewraps
            // it.
            throw e;
        } catch (SSLHandshakeException e) {
            // Certificate failures are reported on their own.
            Reporter.problem(app, "SSLHandshakeException", null, true);
            throw failed(app, e);
        } catch (Exception e) {
            Reporter.caught(app, e);
            throw failed(app, e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static HttpURLConnection open(Context app, String method, String path, String token, String key)
            throws IOException {
        // path is relative to BASE, so "calls/undo" becomes BASE + "calls/undo"; ids spliced into
        // a path are checked with id() first.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setInstanceFollowRedirects(false); // redirects are not followed
        c.setRequestMethod(method);
        c.setConnectTimeout(10_000);
        c.setReadTimeout(25_000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Accept-Language", Lang.of(app)); // then the portal answers in it.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // token() passes the app key only during sign-in, together with a null token.
        if (key != null) c.setRequestProperty("x-nexus-key", key);
        return c;
    }

    // Maps a failure to one of the app's own messages.
    public static Problem failed(Context app, Exception e) {
        // No active network means the device is offline.
        try {
            android.net.Network net = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
            // A null active network means there is no default network, so the device is reported
            // as offline whatever the exception was.
            if (net == null) return new Problem(0, "offline", app.getString(R.string.api_offline));
        } catch (RuntimeException ignored) { } // no reading: fall through to the other cases.
        // IOException covers timeouts, refused connections and the size caps and maps to
        // cant_reach; anything else, such as a JSON error, maps to server.
        if (e instanceof IOException) return new Problem(0, "cant_reach", app.getString(R.string.server_down));
        return new Problem(0, "server", app.getString(R.string.api_failed));
    }

    public static String read(InputStream in) throws IOException {
        // A null stream yields "", which new JSONObject rejects, so problem() takes its fallback
        // branch.
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            for (int n; (n = r.read(buf)) != -1; ) {
                sb.append(buf, 0, n);
                // The limit is 2,097,152 characters, checked after each append, so the text can
                // pass it by up to one 8192-char buffer before this throws.
                if (sb.length() > 2_097_152) throw new IOException("reply too long");
            }
        }
        return sb.toString();
    }

    // HTTP never comes from a render thread, the answer only lands on one.
    public static void run(Activity host, Task work, Done done) {
        POOL.execute(() -> {
            Object value = null;
            Problem bad = null;
            try {
                value = work.run();
            } catch (Problem e) {
                bad = e;
            }
            // value and bad are copied into effectively final locals so the inner lambda can
            // capture them.
            Object v = value;
            Problem p = bad;
            host.runOnUiThread(() -> {
                // A destroyed or finishing activity gets no callback at all, so done may never run
                // for that request.
                if (!host.isDestroyed() && !host.isFinishing()) done.done(v, p);
            });
        });
    }

    public static String token(Context app) throws Problem {
        synchronized (SIGNING_IN) {
            String t = Session.token(app);
            // An empty token means no session; because the lock is held through sign-in,
            // concurrent callers wait and then reuse the new token instead of signing in twice.
            if (!t.isEmpty()) return t;
            // Without a session, sign in with the saved app key.
            String key = Lang.connected(app) ? Lang.key(app) : "";
            if (key.isEmpty()) {
                throw new Problem(401, "sign_in", app.getString(R.string.member_sign_in_why));
            }
            JSONObject reply;
            try {
                reply = send(app, "POST", "sign-in/app-key", device(app), null, key);
            } catch (Problem e) {
                // A rejected key becomes code sign_in but keeps the server's message; because the
                // code is not not_signed_in, call() does not retry on it.
                if (e.status == 401) throw new Problem(401, "sign_in", e.getMessage());
                throw e;
            }
            return keep(app, reply);
        }
    }

    public static JSONObject device(Context app) {
        JSONObject body = new JSONObject();
        try {
            // trim drops the joining space when either field is empty.
            body.put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            body.put("app_version", appVersion(app));
        } catch (Exception ignored) { }
        return body;
    }

    public static String appVersion(Context app) {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // Yields versionName followed by the version code in parentheses, for example "1.4
            // (27)".
            return pi.versionName + " (" + Phone.versionCode(app) + ")";
        } catch (Exception e) {
            // An empty string lets device() still send a body.
            return "";
        }
    }

    // What sign-in hands back: the token, and who it is.
    public static String keep(Context app, JSONObject reply) throws Problem {
        String token = reply.optString("token");
        // The token must be 20 to 128 characters of letters, digits, underscore or hyphen; a
        // missing token becomes "" and fails too, so nothing is saved.
        if (!token.matches("[A-Za-z0-9_-]{20,128}")) {
            throw new Problem(0, "server", app.getString(R.string.api_failed));
        }
        JSONObject who = reply.optJSONObject("member");
        // Default true: a missing flag is never taken as passwordless.
        boolean password = who == null || who.optBoolean("has_password", true);
        try {
            Session.save(app, token, who == null ? "" : who.optString("name"), who != null ? who.optString("email") : "", password);
        } catch (Exception ignored) { }
        return token;
    }

    public static Problem problem(Context app, int status, InputStream err) {
        try {
            // Expects a body of the form {"error":{"code":…,"message":…}}; any other shape or
            // non-JSON text lands in the catch.
            JSONObject e = new JSONObject(read(err)).getJSONObject("error");
            String code = e.optString("code", "server");
            String msg = e.optString("message");
            // not_found always shows the local refresh message in place of the server's text.
            if ("not_found".equals(code)) msg = app.getString(R.string.gone_refresh);
            if (msg.isEmpty()) msg = app.getString(R.string.api_failed);
            return new Problem(status, code, msg);
        } catch (Exception e) {
            // Even an unreadable 401 body yields not_signed_in, so call() still retries; for
            // example a 503 with an HTML body becomes Problem(503, "server", server_down text),
            // and a 400 gets the api_failed text.
            String code = status == 401 ? "not_signed_in" : "server";
            return new Problem(status, code, app.getString(status >= 500 ? R.string.server_down : R.string.api_failed));
        }
    }

    // Anything that is not a plain id is refused before it is spliced into a URL.
    public static void id(String v) throws Problem {
        // A bad id surfaces as a 404 not_found with an empty message; no request is made.
        if (v == null || !ID.matcher(v).matches()) throw new Problem(404, "not_found", "");
    }
}
