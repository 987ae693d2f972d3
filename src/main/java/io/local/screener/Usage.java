package io.local.screener;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
Opt-in usage analytics. Default OFF: nothing is recorded or sent until the "on" switch
is set.

Events use a FIXED vocabulary: the names in NAMES, with screens and steps limited to
short lowercase labels. The vocabulary IS the guarantee - a number or a message can't
leave the phone because there's no way to spell one in it.

A batch of up to 50 events goes out when forced, when 50 are waiting, or when the queue
has waited three minutes. Sends are at least two minutes apart, six while the app has
no key yet.
*/
public abstract class Usage {

    public static boolean asked;

    public static final HashSet<String> NAMES = new HashSet<>(Arrays.asList(
        "app_open", "screen", "setup_step", "forward_on", "forward_off",
        "report_junk_shown", "spam_filter_rules_downloaded", "update_prompt_shown",
        "sign_in_code", "error_shown"));

    public static final ArrayList<JSONObject> queue = new ArrayList<>();
    /**
     * Starting at -360000 lets the first send through at once: elapsedRealtime is never negative,
     * so now minus this is at least 360000, the longest spacing.
     */
    public static long firstQueuedAt, lastSentAt = -360000;
    public static boolean sending;
    public static String lastScreen = "";


    /**
    Record one event if the switch is on, then try to send. Sending runs on its own
    thread.
    */
    public static void add(Context context, JSONObject event) {
        if (context == null || event == null) return;
        context = context.getApplicationContext();
        // With the switch off the event is dropped, not held for later.
        if (!context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE).getBoolean("on", false)) return;
        synchronized (Usage.class) {
            // Past 200 waiting events, new ones are dropped and older ones are kept.
            if (queue.size() >= 200) return; // backstop: never queue without limit
            // The age clock starts only when the queue goes from empty, so it measures the oldest
            // waiting event.
            if (queue.isEmpty()) firstQueuedAt = SystemClock.elapsedRealtime();
            queue.add(event);
        }
        send(context, false);
    }


    /**
    Leaves the name as a Reporter crumb and records it as an event on the current
    screen.
    */
    public static void action(Context context, String name) {
        Reporter.crumb(context, name);
        add(context, event(name, Reporter.where, null, null));
    }


    public static JSONObject event(String name, String screen, String kind, String value) {
        // Unknown names give null, which add ignores, so nothing outside NAMES is ever queued.
        if (!NAMES.contains(name)) return null;
        if (name.equals("screen") && !label(screen)) return null;
        try {
            JSONObject event = new JSONObject().put("name", name);
            if (label(screen)) event.put("screen", screen);
            // Only the kinds "step" and "code" are kept; any other kind or a bad value is left out
            // and the event is still returned.
            if (kind != null && label(value) && (kind.equals("step") || kind.equals("code")))
                event.put(kind, value);
            return event;
        } catch (Exception nothing) {
            return null;
        }
    }


    public static boolean label(String value) {
        // One lowercase letter, then up to 39 more of a-z, 0-9 or underscore, so 1 to 40
        // characters: "setup_2" passes, while "Setup", "" and null fail.
        return value != null && value.matches("[a-z][a-z0-9_]{0,39}");
    }


    /**
    Send the queue if it qualifies. Age never comes from the system clock - elapsed
    time only.
    */
    public static boolean send(Context context, boolean force) {
        JSONArray batch;
        synchronized (Usage.class) {
            long now = SystemClock.elapsedRealtime();
            // The sending flag keeps at most one batch in flight.
            if (sending || queue.isEmpty()
                || !context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE).getBoolean("on", false))
                return false;
            long newest = firstQueuedAt, last = lastSentAt;
            int count = queue.size();
            boolean walking = Lang.key(context).isEmpty();
            // Sends are spaced two minutes apart, six without a key; a batch goes
            // once forced, full, or three minutes old.
            if (count == 0 || now - last < (walking ? 360000 : 120000)
                || !(force || count >= 50 || now - newest >= 180000))
                return false;
            sending = true;
            // The spacing counts from when a send starts, so a failed send also waits out the full
            // gap.
            lastSentAt = now;
            batch = new JSONArray();
            // The batch takes the first 50 at most; events added during the send stay queued
            // behind them.
            for (int i = 0; i < queue.size() && i < 50; i++) batch.put(queue.get(i));
        }
        new Thread(() -> {
            // Retryable failures (429, 5xx, no answer) keep the batch queued;
            // other HTTP rejections drop it.
            boolean drop = false;
            try {
                boolean allowed = Api.appApi(context, "app-events", new JSONObject()
                    .put("platform", "android").put("app_version", Phone.versionCode(context))
                    .put("events", batch)).optBoolean("analytics_on", true);
                if (!allowed) setOn(context, false);
                // A reply counts as delivered even when it turns analytics off.
                drop = true;
            } catch (Rules.HttpStatus rejected) {
                drop = rejected.code != 429 && rejected.code < 500;
            } catch (Throwable failed) {}
            synchronized (Usage.class) {
                if (drop)
                    for (int i = 0; i < batch.length(); i++)
                        queue.remove(batch.opt(i));
                // Leftover events start a fresh three-minute wait unless forced or full.
                if (!queue.isEmpty()) firstQueuedAt = SystemClock.elapsedRealtime();
                sending = false;
            }
        }, "usage").start();
        return true;
    }


    /**
    The switch: turning it off clears what's queued and removes the saved queue.
    */
    public static void setOn(Context context, boolean on) {
        context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE)
            .edit().putBoolean("on", on).apply();
        // Cleared under the same lock the sender uses, so a finishing send sees the empty queue.
        if (!on) synchronized (Usage.class) {
            queue.clear();
            context.getApplicationContext().getSharedPreferences("usage", Context.MODE_PRIVATE).edit().remove("queue").apply();
        }
    }


    /** Records a step on the current screen, if the step is a valid label. */
    public static void step(Context context, String name, String step) {
        if (label(step)) add(context, event(name, Reporter.where, "step", step));
    }
}
