/*
 * Error reports are built as JSON, stored in the "reports" preferences under "pending", and sent
 * later in small batches. Handled failures go through caught, caughtLater, problem and httpStatus
 * into build and queue, which dedupe and cap them per process, add thread, component and
 * breadcrumb details in decorate, and store them with addPending. install adds a handler that
 * records uncaught exceptions, and readExits turns the system's record of past process exits into
 * reports carrying the previous run's breadcrumbs. sendPending posts up to three stored reports
 * and dropSent removes them by their exact text. The pending list is read and written under the
 * class lock, the breadcrumbs under the deque's lock, and sending under SENDING.
 */
package io.local.screener;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Reporter {
    /**
     * Matches a trace line such as "at pkg.Cls.run(Cls.java:42)", capturing class, method, file
     * and line number.
     */
    public static final Pattern TRACE_FRAME =
            Pattern.compile("^\\s*at ([A-Za-z0-9_$.]+)\\.([A-Za-z0-9_$<>]+)\\(([A-Za-z0-9_$]+\\.java):(\\d{1,7})\\)");

    public static final Object SENDING = new Object();
    /**
     * Starts negative so the first send in a process always passes the interval check: with now at
     * 0, 0 minus -360000 is already 360000.
     */
    public static long lastSentAt = -360000L;
    /**
     * EXITS keeps two readExits runs apart; EXITS_LOOK guards lastExitLook.
     */
    public static final Object EXITS = new Object(), EXITS_LOOK = new Object();
    /**
     * Signatures queued in this process; its size also caps the number of reports queued per
     * process at eight.
     */
    public static final HashSet caughtSeen = new HashSet<>();

    /**
     * The current screen label, read from any thread when a report is built.
     */
    public static volatile String where = "";
    public static boolean installed;

    public static SharedPreferences prefs(Context c) { return c.getApplicationContext().getSharedPreferences("reports", Context.MODE_PRIVATE); }
    /**
     * Stored text that fails to parse reads as empty, and the next write replaces it.
     */
    public static synchronized JSONArray pending(Context c) { try { return new JSONArray(prefs(c).getString("pending", "[]")); } catch (Exception e) { return new JSONArray(); } }

    // With ten reports waiting, an unhandled one may only push out a handled one; anything else is dropped.
    public static synchronized void addPending(Context c, JSONObject r, boolean now) {
        JSONArray a = pending(c);
        // Example: ten stored reports, all unhandled, and a new unhandled one arrives; no handled
        // entry is found and the new one is dropped.
        if (a.length() >= 10) {
            int dropped = -1;
            for (int i = 0; !r.optBoolean("handled", true) && dropped < 0 && i < a.length(); i++)
                if (a.optJSONObject(i) != null && a.optJSONObject(i).optBoolean("handled", false)) dropped = i;
            if (dropped < 0) return;
            a.remove(dropped);
        }
        a.put(r);
        SharedPreferences.Editor e = prefs(c).edit().putString("pending", a.toString());
        // The crash path needs commit so the write lands before the process dies; other callers
        // use apply.
        if (now) e.commit(); else e.apply();
    }

    public static void queue(Context c, JSONObject r, String component, Thread t, boolean go) throws JSONException {
        // At most 8 reports per run, and only one for each distinct spot.
        synchronized (caughtSeen) {
            if (caughtSeen.size() >= 8) return;
            // The signature counts as seen before the report is stored, so a report whose storing
            // fails is not retried in this process.
            if (!caughtSeen.add(signature(r))) return;
        }
        Context app = c.getApplicationContext();
        // A report queued with no thread is treated as background and app, unless the caller names
        // a component.
        boolean onMain = t != null && t == Looper.getMainLooper().getThread();
        if (component == null)
            component = t == null ? "app" : componentOf(t.getName(), onMain);
        ArrayList crumbSnapshot;
        // A copy is taken under the lock so decorate works on a stable list while other threads
        // add crumbs.
        synchronized (crumbs) { crumbSnapshot = new ArrayList<>(crumbs); }
        decorate(r, component, t == null ? "background" : threadOf(t), crumbSnapshot);
        addPending(app, r, false);
        // The "report" thread name makes threadOf classify any failure during sending as network.
        if (go) new Thread(() -> { try { sendPending(app); } catch (Throwable ignored) {} }, "report").start();
    }

    public static void decorate(JSONObject r, String component, String thread, ArrayList crumbTrail) throws JSONException {
        r.put("env", "release");
        r.put("flavor", "site");
        if ("1.23".matches("\\d{1,6}(\\.\\d{1,6}){0,3}")) r.put("dist", "1.23");
        r.put("component", component);
        r.put("thread", thread);
        JSONArray trail = new JSONArray();
        // Only the last ten crumbs are considered, and any that fail Usage.label are left out.
        if (crumbTrail != null)
            for (int i = Math.max(0, crumbTrail.size() - 10); i < crumbTrail.size(); i++)
                if (Usage.label((String) crumbTrail.get(i))) trail.put(crumbTrail.get(i));
        // A report with no usable crumbs carries no "breadcrumbs" field at all.
        if (trail.length() > 0) r.put("breadcrumbs", trail);
    }

    public static String componentOf(String threadName, boolean onMain) {
        if (onMain) return "app";
        String n = threadName == null ? "" : threadName;
        // For example, "warm-2" and "ring-note" map to screening, while the main thread is always
        // app.
        if (n.equals("screen") || n.equals("ring-note") || n.startsWith("warm-")) return "screening";
        if (n.equals("check")) return "checker";
        return "app";
    }

    public static String threadOf(Thread t) {
        if (t == Looper.getMainLooper().getThread()) return "main";
        String n = t.getName() == null ? "" : t.getName();
        if (n.startsWith("binder:") || n.startsWith("Binder")) return "binder";
        // Threads named report, usage, config or health are the network threads; every other
        // thread that is not main or binder counts as background.
        boolean network = n.equals("report") || n.equals("usage") || n.equals("config")
                || n.equals("health");
        return network ? "network" : "background";
    }

    /**
     * The last ten labels in this process, oldest first.
     */
    public static final ArrayDeque crumbs = new ArrayDeque<>();
    /**
     * The previous process's breadcrumbs, loaded once by install and attached to exit reports from
     * that run.
     */
    public static volatile ArrayList lastRunCrumbs = new ArrayList<>();

    public static void crumb(Context c, String label) {
        if (!Usage.label(label)) return;
        final String snapshot;
        synchronized (crumbs) {
            // A label equal to the newest crumb is not repeated.
            if (label.equals(crumbs.peekLast())) return;
            crumbs.addLast(label);
            while (crumbs.size() > 10) crumbs.removeFirst();
            // The snapshot is taken inside the lock so the stored text matches the deque at this
            // moment.
            snapshot = new JSONArray(crumbs).toString();
        }
        // Without a context the crumb stays in memory only and will not survive the process.
        if (c == null) return;
        try {
            prefs(c).edit().putString("crumbs", snapshot).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Text that is not a JSON array yields an empty list; entries that are not valid labels are
     * skipped and only the last ten are kept.
     */
    public static ArrayList parseCrumbs(String s) {
        ArrayList out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                Object o = a.opt(i);
                if (o instanceof String && Usage.label((String) o)) out.add((String) o);
            }
        } catch (Exception ignored) {}
        if (out.size() > 10) out = new ArrayList<>(out.subList(out.size() - 10, out.size()));
        return out;
    }

    // Takes over the breadcrumbs of the previous run and puts a crash recorder in front of the existing handler.
    public static synchronized void install(Context c) {
        // Later calls return at once, so the handler is never wrapped twice.
        if (installed) return;
        installed = true;
        c = c.getApplicationContext();
        try {
            lastRunCrumbs = parseCrumbs(prefs(c).getString("crumbs", "[]"));
            // The stored crumbs are removed once taken, so the same crumbs cannot be taken again
            // as a previous run's; crumb writes fresh ones.
            c.getApplicationContext().getSharedPreferences("reports", Context.MODE_PRIVATE).edit().remove("crumbs").apply();
        } catch (Throwable ignored) {}
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Context app = c;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                // The "at" stamp is in seconds; the send path uses it only to match entries.
                long now = System.currentTimeMillis() / 1000;
                StackTraceElement[] here = e.getStackTrace();
                // Records a short crash line: the exception's simple name and, when there is a
                // frame, its innermost class and line.
                Lang.addCrash(app, e.getClass().getSimpleName()
                        + (here.length > 0 ? " at " + here[0].getClassName() + ":" + here[0].getLineNumber() : ""), now);
                boolean onMain = thread == Looper.getMainLooper().getThread();
                JSONObject r = build(e, where, false);
                String component = componentOf(thread.getName(), onMain);
                String threadName = threadOf(thread);
                ArrayList snapshot;
                synchronized (crumbs) { snapshot = new ArrayList<>(crumbs); }
                decorate(r, component, threadName, snapshot);
                // Uses commit because the process is about to end.
                addPending(app, r.put("at", now), true);
            } catch (Throwable ignored) {}
            // The earlier handler is called even when recording failed, so the usual crash
            // handling still happens.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static void caught(Context c, Throwable e) {
        if (c == null) return;
        if (e instanceof Rules.HttpStatus) {
            // HTTP failures are reported only for gateway statuses, through httpStatus.
            httpStatus(c, ((Rules.HttpStatus) e).code);
            return;
        }
        // Other network failures are not reported.
        if (e instanceof IOException) return;
        // go is true, so a send is started on its own thread right after queuing.
        try { queue(c, build(e, where, true), null, Thread.currentThread(), true); } catch (Throwable ignored) {}
    }

    // Builds and queues the report on a background thread as a screening problem, without sending it.
    public static void caughtLater(Context c, Throwable e) {
        if (c == null) return;
        if (e instanceof IOException) return;
        // The screen is read now, before the thread starts, so the report names the screen where
        // the failure happened.
        final String w = where;
        new Thread(() -> { try { queue(c, build(e, w, true), "screening", null, false); } catch (Throwable ignored) {} }, "report").start();
    }

    private static final int MAX_FRAMES = 30;

    public static JSONObject build(Throwable e, String screen, boolean handled) throws JSONException {
        JSONObject r = new JSONObject()
                .put("kind", kind(e))
                .put("handled", handled)
                .put("frames", frames(e.getStackTrace()));
        // The screen is left out when it is not a valid label, including an empty one.
        if (Usage.label(screen)) r.put("screen", screen);
        return r;
    }

    public static String kind(Throwable e) {
        String n = e.getClass().getName();
        n = n.substring(n.lastIndexOf('.') + 1);
        // For example, "java.lang.IllegalStateException" gives "IllegalStateException"; a name
        // that fails the pattern, such as one over a hundred characters, becomes "Error".
        return n.matches("[A-Za-z_][A-Za-z0-9_$]{0,99}") ? n : "Error";
    }

    /**
     * Keeps only this app's frames, the innermost thirty at most, and drops every other package.
     */
    public static JSONArray frames(StackTraceElement[] trace) throws JSONException {
        JSONArray out = new JSONArray();
        if (trace == null) return out;
        ArrayList<JSONObject> found = new ArrayList<>();
        for (StackTraceElement s : trace) {
            String cls = s.getClassName();
            if (cls == null || !cls.startsWith("io.local.screener.")) continue;
            String file = s.getFileName();
            String local = cls.substring("io.local.screener.".length());
            // A missing or odd file name is rebuilt from the class; for example, "Api$LinkReply"
            // gives "Api.java".
            if (file == null || !file.matches("[A-Za-z0-9_$]{1,80}\\.java"))
                file = local.replaceAll("\\$.*", "") + ".java";
            String fn = local + "." + s.getMethodName();
            if (!fn.matches("[A-Za-z0-9_<>.$-]{1,100}")) fn = "?";
            found.add(new JSONObject()
                    .put("file", "io/local/screener/" + file)
                    .put("function", fn)
                    .put("line", Math.max(0, s.getLineNumber())));
            if (found.size() >= MAX_FRAMES) break;
        }
        // Outermost frame first, so the throw site ends up last.
        for (int i = found.size() - 1; i >= 0; i--) out.put(found.get(i));
        return out;
    }

    // Only gateway errors are reported.
    public static void httpStatus(Context c, int code) {
        if (code == 502 || code == 503 || code == 504) problem(c, "Http_" + code, null, true);
    }

    public static long lastExitLook;

    // Looks at the system's record of past process exits at most once every ten minutes.
    public static void exitReasons(Context c) {
        // The exit history needs Android 11 (API R).
        if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        synchronized (EXITS_LOOK) {
            long now = SystemClock.elapsedRealtime();
            // The time is claimed inside the lock, so two calls close together start only one
            // reading thread.
            if (lastExitLook != 0 && now - lastExitLook < 10 * 60 * 1000L) return;
            lastExitLook = now;
        }
        Context app = c.getApplicationContext();
        new Thread(() -> { try { readExits(app); } catch (Throwable ignored) {} }, "report").start();
    }

    public static void readExits(Context c) throws JSONException {
        synchronized (EXITS) {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            if (am == null) return;
            // A null package with pid 0 and max 0 asks for all of this app's recorded exits.
            List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 0);
            if (exits == null) return;
            SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("reports", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long seenUpTo = prefs.getLong("exitsSeen", 0);
            // The first run only looks back one day.
            if (seenUpTo <= 0) seenUpTo = now - 24 * 60 * 60 * 1000L;
            long screenFrom = prefs.getLong("screenFrom", 0), screenTo = prefs.getLong("screenTo", 0);
            long latest = seenUpTo;
            LinkedHashMap<String, JSONObject> dead = new LinkedHashMap<>();
            for (ApplicationExitInfo x : exits) {
                long ts = x.getTimestamp();
                // Exits at or before the saved mark were handled by an earlier run.
                if (ts <= seenUpTo) continue;
                latest = Math.max(latest, ts);
                String kind = switch (x.getReason()) {
                    case ApplicationExitInfo.REASON_ANR -> "ANR";
                    case ApplicationExitInfo.REASON_CRASH_NATIVE -> "ExitNativeCrash";
                    case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "ExitInitFailure";
                    case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "ExitExcessiveResource";
                    case ApplicationExitInfo.REASON_LOW_MEMORY -> "ExitLowMemory";
                    default -> null;
                };
                if (kind == null) continue;
                // An exit counts as screening within sixty seconds of screenFrom, and within one
                // second of screenTo once that is set; for example, screenFrom 1,000,000 and
                // screenTo 1,005,000 accept an exit at 1,006,000.
                boolean screening = screenFrom > 0 && ts >= screenFrom
                        && ts - screenFrom <= 60_000 && (screenTo < screenFrom || ts <= screenTo + 1000);
                // Exits that are neither screening nor foreground are treated as app.
                String component = screening ? "screening"
                        : x.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        ? "activity" : "app";
                // Low-memory kills outside screening and the foreground are not reported.
                if (x.getReason() == ApplicationExitInfo.REASON_LOW_MEMORY && "app".equals(component)) continue;
                // Repeated exits of the same kind and component fold into one report whose count
                // stops at 100.
                String key = kind + "/" + component;
                JSONObject seen = dead.get(key);
                if (seen != null) {
                    seen.put("count", Math.min(100, seen.optInt("count", 1) + 1));
                    continue;
                }
                StackTraceElement[] elements = null;
                if (x.getReason() == ApplicationExitInfo.REASON_ANR) {
                    try (InputStream trace = x.getTraceInputStream()) {
                        if (trace != null) {
                            StringBuilder sb = new StringBuilder();
                            try (Reader reader = new InputStreamReader(trace, StandardCharsets.UTF_8)) {
                                char[] buf = new char[8192];
                                int n;
                                while (sb.length() < 512 * 1024 && (n = reader.read(buf)) != -1) sb.append(buf, 0, n);
                            }
                            elements = anrMainFrames(sb.toString());
                        }
                    } catch (Throwable ignored) { /* the report goes out without frames */ }
                }
                JSONObject r = new JSONObject().put("kind", kind).put("handled", false)
                        .put("frames", frames(elements)).put("count", 1);
                // The exit belongs to an earlier run, so it carries that run's breadcrumbs.
                decorate(r, component, "main", lastRunCrumbs);
                dead.put(key, r);
            }
            // Remember how far the exit history has been read.
            prefs.edit().putLong("exitsSeen", Math.min(latest, now)).commit();
            // Each grouped report goes through the same ten-entry limit as the others.
            for (JSONObject r : dead.values()) addPending(c, r, true);
        }
    }

    // Only the main thread's frames are taken from an ANR trace.
    public static StackTraceElement[] anrMainFrames(String trace) {
        ArrayList<StackTraceElement> out = new ArrayList<>();
        if (trace == null) return new StackTraceElement[0];
        String[] lines = trace.split("\n");
        boolean inMain = false;
        for (String line : lines) {
            if (!inMain) {
                // Frames are taken only after the quoted main thread header, and a blank line ends
                // that thread's block.
                if (line.startsWith("\"main\"")) inMain = true;
                continue;
            }
            if (line.trim().isEmpty()) break;
            Matcher m = TRACE_FRAME.matcher(line);
            if (m.find()) try {
                out.add(new StackTraceElement(m.group(1), m.group(2), m.group(3),
                        Integer.parseInt(m.group(4))));
            } catch (NumberFormatException ignored) {}
            // Capped at 200 frames here; frames keeps at most thirty of them.
            if (out.size() >= 200) break;
        }
        return out.toArray(new StackTraceElement[0]);
    }

    public static void problem(Context c, String kind, String component, boolean go) {
        // A kind that is null or fails the name pattern is dropped without a report.
        if (c == null || kind == null || !kind.matches("[A-Za-z_][A-Za-z0-9_$]{0,99}")) return;
        try {
            ArrayList<StackTraceElement> ours = new ArrayList<>();
            // Leave out the reporter's own frames.
            for (StackTraceElement s : new Throwable().getStackTrace())
                if (!s.getClassName().startsWith(Reporter.class.getName())) ours.add(s);
            JSONObject r = new JSONObject().put("kind", kind).put("handled", true)
                    .put("frames", frames(ours.toArray(new StackTraceElement[0])));
            if (Usage.label(where)) r.put("screen", where);
            // Queued like any other report, so the per-process cap and dedupe apply.
            queue(c, r, component, Thread.currentThread(), go);
        } catch (Throwable ignored) {}
    }

    public static String signature(JSONObject r) {
        JSONArray f = r.optJSONArray("frames");
        JSONObject top = (f == null || f.length() == 0) ? null : f.optJSONObject(f.length() - 1);
        return r.optString("kind") + "@" + (top == null ? "" : top.optString("function") + ":" + top.optInt("line"));
    }

    public static HashSet unforwardedCrashes(String json) throws JSONException {
        HashSet stamps = new HashSet();
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i);
            // Collects the "at" stamps of crash entries not yet marked as forwarded.
            if (r != null && "crash".equals(r.optString("kind")) && !r.optBoolean("forwarded") && r.has("at"))
                stamps.add(r.optLong("at"));
        }
        return stamps;
    }

    public static String markForwarded(String json, HashSet stamps) throws JSONException {
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i);
            if (r != null && "crash".equals(r.optString("kind")) && r.has("at")
                    && stamps.contains(r.optLong("at"))) r.put("forwarded", true);
        }
        return a.toString();
    }

    // Sends up to three pending reports, at most once every two minutes (six without a key).
    public static void sendPending(Context c) throws IOException, JSONException {
        synchronized (SENDING) {
            JSONArray all = pending(c);
            if (all.length() == 0) return;
            long now = SystemClock.elapsedRealtime();
            // The interval is six minutes when there is no key, two minutes otherwise; lastSentAt
            // is set before the attempt, so a failed try also waits out the interval.
            if (now - lastSentAt < (Lang.key(c).isEmpty() ? 360000L : 120000L)) return;
            lastSentAt = now;
            JSONArray batch = new JSONArray();
            HashSet stamps = new HashSet<>();
            boolean sent = false;
            for (int i = 0; i < all.length() && i < 3; i++) {
                // Copied through its text so removing "at" leaves all unchanged, since dropSent
                // compares against the stored text.
                JSONObject r = new JSONObject(all.getJSONObject(i).toString());
                if (r.has("at")) stamps.add(r.getLong("at"));
                // The "at" stamp is stripped before sending and kept only for the forwarded mark.
                r.remove("at");
                batch.put(r);
            }
            JSONObject body = new JSONObject().put("platform", "android")
                    .put("app_version", Phone.versionCode(c))
                    .put("os_version", String.valueOf(Build.VERSION.RELEASE)).put("reports", batch);
            try {
                Api.appApi(c, "app-errors", body);
                sent = true;
            } catch (Rules.HttpStatus status) {
                // Rate limits and server errors keep the reports for a later try.
                if (status.code == 429 || status.code >= 500) throw status;
            }
            // Removes the entries that were sent, matched by their text, so a report added or
            // evicted meanwhile is neither lost nor sent again.
            dropSent(c, all, batch.length());
            if (sent) Lang.markForwarded(c, stamps);
        }
    }

    /**
     * Removes one stored entry for each sent text, so duplicates are removed only as many times as
     * they were sent.
     */
    public static synchronized void dropSent(Context c, JSONArray all, int count) {
        ArrayList<String> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) sent.add(all.optString(i));
        JSONArray a = pending(c), kept = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!sent.remove(a.optString(i))) kept.put(a.opt(i));
        prefs(c).edit().putString("pending", kept.toString()).commit();
    }

    public static synchronized void dropTold(Context c, HashSet stamps) {
        SharedPreferences.Editor e = prefs(c).edit();
        JSONArray a = pending(c);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.optJSONObject(i);
            // Entries without an "at" stamp are always kept.
            if (r != null && (!r.has("at") || !stamps.contains(r.optLong("at")))) kept.put(r);
        }
        e.putString("pending", kept.toString()).commit();
    }
}
