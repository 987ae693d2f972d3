package io.local.screener;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * App config fetched from the server with a change-only protocol: when the stored version is
 * sent along, the server may answer with the short unchanged form and the stored copy stays.
 */
public abstract class AppConfig {

    /** [default, floor, cap] in seconds for config refresh cadence and setup poll; server
     *  values are clamped into [floor, cap]. */
    public static final long[] CONFIG_REFRESH = {3600, 900, 86400};
    public static final long[] SETUP_POLL = {6, 3, 60};
    public static final Pattern VERSION = Pattern.compile("[0-9a-f]{1,64}");
    public static final Pattern NOTICE_ID = Pattern.compile("[0-9a-f]{1,32}");
    public static final Pattern MAILTO = Pattern.compile("mailto:[A-Za-z0-9._%+-]{1,64}@[A-Za-z0-9.-]{1,190}\\.[A-Za-z]{2,24}");
    public static final Pattern PHONE_LINK = Pattern.compile("(tel|sms):\\+\\d{10,15}");
    public static final Pattern SITE_PATH = Pattern.compile("(/es)?/[a-z][a-z-]{0,39}");

    public static final Object FETCHING = new Object();

    public static volatile boolean loaded;
    public static volatile org.json.JSONObject cached;
    public static volatile String cachedLang; // language of the cached copy
    /** Run when a newly stored config differs in version or language from the previous one. */
    public static volatile Runnable onChange;

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
    }

    /** Strips **bold** markers, adding each non-empty bold span's [start, end) to spans. */
    public static String bold(String text, ArrayList<int[]> spans) {
        StringBuilder out = new StringBuilder();
        int close;
        // Spans index into the returned text, not the input. For example, "a **b** c" gives "a b
        // c" with span [2, 3]. An unmatched "**" and everything after it is copied unchanged.
        for (int from = 0; from < text.length(); from = close + 2) {
            int open = text.indexOf("**", from);
            close = open < 0 ? -1 : text.indexOf("**", open + 2);
            if (open < 0 || close < 0) {
                out.append(text, from, text.length());
                break;
            }
            out.append(text, from, open);
            int start = out.length();
            out.append(text, open + 2, close);
            // An empty pair "****" is dropped from the output without adding a span.
            if (out.length() > start) spans.add(new int[]{start, out.length()});
        }
        return out.toString();
    }

    /** The stored full config, loaded once from preferences; null when no valid copy is stored. */
    public static org.json.JSONObject get(Context context) {
        if (!loaded) {
            // Double-checked load: loaded is set only after cached and cachedLang, so an
            // unsynchronized reader that sees loaded true also sees the stored copy.
            synchronized (AppConfig.class) {
                if (!loaded) {
                    try {
                        cached = full(new org.json.JSONObject(prefs(context).getString("answer", "")));
                        cachedLang = cached == null ? null
                                : context.getApplicationContext()
                                        .getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                                        .getString("lang", null);
                    } catch (Throwable ignored) {
                        cached = null; // corrupt or missing storage means no copy
                        cachedLang = null;
                    }
                    loaded = true;
                }
            }
        }
        return cached;
    }

    public static org.json.JSONObject full(org.json.JSONObject answer) {
        // Unchanged answers are never stored, and a version must be 1 to 64 lowercase hex digits.
        if (answer.optBoolean("unchanged")) return null;
        Object version = answer.opt("version");
        return version instanceof String && VERSION.matcher((String) version).matches()
                ? answer : null;
    }

    /** Starts a background refresh when there is no stored copy or it is older than the
     *  refresh interval. */
    public static void refreshIfDue(Context context) {
        long at = prefs(context).getLong("at", 0);
        long now = System.currentTimeMillis();
        // A stored time in the future (now < at) forces a refresh rather than suppressing
        // refreshes. With the default 3600 s, a copy counts as fresh for 3,600,000 ms.
        if (at > 0 && now >= at
                && now - at < seconds(get(context), "config_refresh_seconds", CONFIG_REFRESH) * 1000) return;
        Context appContext = context.getApplicationContext();
        new Thread(() -> refresh(appContext), "config").start();
    }

    /** True when the cached config was fetched in the current presentation language. */
    public static boolean sameLanguage(Context context) {
        get(context);
        String lang = cachedLang;
        return lang != null && lang.equals(Lang.of(context));
    }

    /**
     * Fetches the config and stores a new full answer.
     *
     * @return the answer's analytics_on flag, or null when it is absent or the fetch failed
     */
    public static Boolean refresh(Context context) {
        Context appContext = context.getApplicationContext();
        // Serializes fetches, so two refreshes never interleave their reads of previous and their
        // writes of the cache.
        synchronized (FETCHING) {
            try {
                org.json.JSONObject previous = get(appContext);
                String language = Lang.of(appContext);
                // Only ask for changes when the stored copy is in the current language
                boolean sameLanguage = previous != null && language.equals(cachedLang);
                // A language switch sends no version, so the server must return a full answer in
                // the new language.
                String since = sameLanguage ? "?version=" + previous.optString("version") : "";
                org.json.JSONObject answer = Api.appApi(appContext, "app-config" + since, null);

                // The flag is returned even when the answer is unchanged or rejected.
                Boolean usage = answer.opt("analytics_on") instanceof Boolean
                        ? answer.optBoolean("analytics_on") : null;
                if (answer.opt("fcm_on") instanceof Boolean) {
                    boolean fcm = answer.optBoolean("fcm_on");
                    // Only re-register on a change in the push setting
                    if (fcm != appContext
                            .getApplicationContext()
                            .getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                            .getBoolean("fcmOn", false)) {
                        // The flag is committed synchronously before the registration thread
                        // starts.
                        appContext.getApplicationContext()
                                .getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("fcmOn", fcm).commit();
                        new Thread(() -> Api.registerFcm(appContext), "push").start();
                    }
                }
                // An unchanged answer whose version differs from the stored one falls through to
                // full(), which rejects it. The cache and its time are then left as they were, so
                // the next refreshIfDue fetches again.
                if (answer.optBoolean("unchanged") && previous != null
                        && previous.optString("version").equals(answer.optString("version"))) {
                    // Matching copy confirmed: keep it and restart the interval
                    appContext.getApplicationContext()
                            .getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                            .edit().putLong("at", System.currentTimeMillis()).apply();
                    return usage;
                }

                org.json.JSONObject fresh = full(answer);
                if (fresh == null) {
                    return usage;
                }
                String stored = fresh.toString();
                // 64 KiB ceiling on the stored answer
                if (stored.length() > 65536) {
                    return usage;
                }
                // Any language other than "es" is stored as "en".
                String lang = "es".equals(fresh.optString("lang")) ? "es" : "en";
                boolean changed = previous == null
                        || !previous.optString("version").equals(fresh.optString("version"))
                        || !lang.equals(cachedLang);
                appContext.getApplicationContext()
                        .getSharedPreferences("appconfig", Context.MODE_PRIVATE)
                        .edit().putString("answer", stored).putString("lang", lang)
                        .putLong("at", System.currentTimeMillis()).apply();
                cached = fresh;
                cachedLang = lang;
                // One breadcrumb per new cache, not per fetch
                Reporter.crumb(appContext, "config_new");
                // onChange is read once, so the null check and the call use the same handler.
                Runnable change = onChange;
                if (changed && change != null) change.run();
                return usage;
            } catch (IOException e) {
                // Network failures are not reported as defects
            } catch (Throwable e) {
                Reporter.caught(appContext, e);
            }
        }
        // Reached only after a caught failure.
        return null;
    }

    public static long seconds(org.json.JSONObject config, String key, long[] bounds) {
        org.json.JSONObject timings = config == null ? null : config.optJSONObject("timings");
        Object value = timings == null ? null : timings.opt(key);
        // Only integral JSON numbers count. Doubles, strings and absent keys give the default. For
        // example, with SETUP_POLL, 1 becomes 3, 120 becomes 60, and a missing key gives 6.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return bounds[0];
        }
        return Math.max(bounds[1], Math.min(bounds[2], ((Number) value).longValue()));
    }

    public static String string(org.json.JSONObject section, String key) {
        if (section == null) return "";
        Object value = section.opt(key);
        // Non-string values read as "", the same as absent ones.
        return value instanceof String ? (String) value : "";
    }

    /** A site link from the config's links section, accepted only when Rules.isPortal passes
     *  and it is a bare site path without query or fragment. null = absent or rejected. */
    public static String link(org.json.JSONObject config, String name) {
        String url = string(config == null ? null : config.optJSONObject("links"), name);
        if (url.isEmpty() || !Rules.isPortal(url)) return null;
        try {
            java.net.URI uri = new java.net.URI(url);
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            // The path must be lowercase with an optional "/es" prefix. For example, "/es/help"
            // passes, but "/Help" and "/a/b" are rejected. The original url is returned
            // unmodified.
            if (path == null || !SITE_PATH.matcher(path).matches()) return null;
        } catch (java.net.URISyntaxException e) {
            return null;
        }
        return url;
    }

    public static final class Link {

        public final String kind;
        public final String href;

        public Link(String kind, String href) {
            this.kind = kind;
            this.href = href;
        }
    }

    public static String clean(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Removes control characters such as tab and CR but keeps newlines. Leading and
            // trailing newlines are still removed by trim.
            if (c == '\n' || !Character.isISOControl(c)) out.append(c);
        }
        return out.toString().trim();
    }

    public static String words(org.json.JSONObject config, String section, String key, boolean limited) {
        if (!limited) return null;
        org.json.JSONObject scope = config == null ? null : config.optJSONObject(section);
        String text = clean(string(scope, key));
        // Over-long text is rejected rather than truncated. The 1200 char limit applies after
        // cleaning.
        return text.isEmpty() || text.length() > 1200 ? null : text;
    }

}
