/*
 * Keeps the screener's state in one private preferences file, with Firebase messaging helpers
 * alongside it. Pairing runs through save and key. save writes the enrollment and seals its key
 * with an AES-GCM keystore key from secret. key unseals that key and memoizes the plaintext in
 * cachedKey, and both clear and save drop the memo. Event reports live in a JSON array under
 * "events": addEvent and addCrash append to it, and markForwarded and removeSentEvents rewrite it,
 * all synchronized on the class so their read-modify-write steps never interleave. The messaging
 * helpers turn message extras into analytics and delivery events, and await, awaitResult, call and
 * forResult create tasks or block on them.
 */
package io.local.screener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.datatransport.AutoValue_Event;
import com.google.android.datatransport.AutoValue_ProductData;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.TransportFactoryImpl;
import com.google.android.gms.common.internal.zzah;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zzad;
import com.google.android.gms.tasks.zzc;
import com.google.android.gms.tasks.zzh;
import com.google.android.gms.tasks.zzr;
import com.google.android.gms.tasks.zzt;
import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.SharedPreferencesQueue;
import com.google.firebase.messaging.Store;
import com.google.firebase.messaging.reporting.MessagingClientEvent;
import com.google.firebase.messaging.reporting.MessagingClientEvent$MessageType;
import com.google.firebase.messaging.reporting.MessagingClientEventExtension;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** State for the screener, kept in the "screener" preferences: the paired account,
 * its key sealed under a keystore key, and the spool of events. */
public abstract class Lang {
    /**
     * Memo of the last unsealed key: title holds the stored Base64 record and text holds its
     * plaintext, so key can skip decryption while the record is unchanged. It is volatile so a
     * memo written on one thread is seen on others, and save and clear set it back to null.
     */
    public static volatile Rules.Alert cachedKey;

    /**
     * Every reader and writer in the class goes through this one file, opened from the application
     * context so an Activity or Service context reaches the same file; mode 0 makes it private to
     * the app.
     */
    public static SharedPreferences p(Context context) {
        return context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE);
    }

    /**
     * Appends one event stamped in whole seconds. It is synchronized with addCrash, markForwarded
     * and removeSentEvents because each reads the whole array, changes it and writes it back; two
     * unsynchronized calls could each write an array missing the other's entry.
     */
    public static synchronized void addEvent(Context context, String kind, String detail) {
        try {
            JSONArray spool = new JSONArray(p(context).getString("events", "[]"));
            // At 50 entries the new event is dropped and the unchanged array is written back. For
            // example, with 50 events spooled, a new "call" event is lost until removeSentEvents
            // shrinks the spool.
            if (spool.length() < 50) { // the spool holds at most 50 events
                spool.put(
                        new JSONObject().put("kind", kind).put("detail", detail)
                                .put("at", System.currentTimeMillis() / 1000));
            }
            // commit writes synchronously, so the event is on disk before the call returns.
            p(context).edit().putString("events", spool.toString())
                    .commit();
        } catch (Exception e) {
            // an event that cannot be recorded is dropped
        }
    }

    /**
     * Works like addEvent with kind fixed to "crash", except the time comes from the caller rather
     * than the clock; it shares the 50-entry cap and the class lock.
     */
    public static synchronized void addCrash(Context context, String detail, long at) {
        try {
            JSONArray spool = new JSONArray(p(context).getString("events", "[]"));
            if (spool.length() < 50) { // the spool holds at most 50 events
                spool.put(new JSONObject().put("kind", "crash").put("detail", detail).put("at", at));
            }
            p(context).edit().putString("events", spool.toString())
                    .commit();
        } catch (Exception e) {
            // an event that cannot be recorded is dropped
        }
    }

    /**
     * True once markAsked has recorded this permission name; the empty default set means nothing
     * has been asked yet.
     */
    public static boolean askedBefore(Context context, String permission) {
        return p(context).getStringSet("askedPermissions", new HashSet<>())
                .contains(permission);
    }

    /**
     * Wipes every screener preference except offCodes, which is read first and written back in the
     * same edit so it survives an unpairing; save, by contrast, removes it.
     */
    public static void clear(Context context) {
        String offCodes = p(context).getString("offCodes", null);
        SharedPreferences.Editor editor = p(context).edit().clear();
        if (offCodes != null) {
            editor.putString("offCodes", offCodes);
        }
        editor.commit();
        // The stored record is gone, so the memo is dropped as well and no plaintext key is left
        // in memory.
        cachedKey = null;
    }

    // The portal address, once an enrollment has named a portal
    public static String portal(Context context) {
        String portal = p(context).getString("portal", "");
        // Returns Rules.PORTAL, not the stored value, whenever save stored a non-empty portal;
        // otherwise it returns an empty string, which updateUrl treats as having no portal.
        return portal != null && !portal.isEmpty() ? Rules.PORTAL : "";
    }

    public static boolean connected(Context context) {
        // Paired means both a url and a key that unseals. A key that fails to decrypt, for example
        // after the keystore entry is lost, makes this false even though the record is still
        // stored.
        return !url(context).isEmpty() && !key(context).isEmpty();
    }

    public static String of(Context context) {
        // Picks the UI language in order. The account language from savePortalNotes, normalized by
        // Rules.accountLanguage, comes first; without it, Spanish is used when the system's first
        // locale is Spanish, else English. For example, no account language with a system locale
        // of es-MX gives "es", while fr-FR gives "en".
        String account = p(context).getString("language", "");
        Locale locale;
        try {
            // Resources.getSystem reads the device locale rather than any per-app override; if the
            // lookup throws, the JVM default locale is used instead.
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } catch (RuntimeException ignored) {
            locale = Locale.getDefault();
        }
        String language = Rules.accountLanguage(account);
        return !language.isEmpty() ? language : (locale != null && "es".equals(locale.getLanguage()) ? "es" : "en");
    }

    /**
     * Returns a context whose resources use the language chosen by of with region US, for screens
     * that must follow that choice rather than the device locale.
     */
    public static Context wrap(Context context) {
        Configuration configuration = new Configuration();
        configuration.setLocales(new LocaleList(new Locale(of(context), "US")));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Unseals the stored key. The Base64 record holds the IV followed by the ciphertext and its
     * tag, in the layout save writes.
     */
    public static String key(Context context) {
        try {
            String stored = p(context).getString("key", "");
            if (stored.isEmpty()) {
                return "";
            }
            Rules.Alert memo = cachedKey;
            // The memo is keyed by the stored record, so a new record written by save always
            // misses and is decrypted afresh.
            if (memo != null && memo.title.equals(stored)) {
                return memo.text;
            }
            byte[] recordBytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read as the IV and the tag is 128 bits long. doFinal then
            // reads from byte 12 to the end, so a record too short to hold both throws and reads
            // as unpaired.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secret(),
                    new GCMParameterSpec(128, recordBytes, 0, 12));
            String key =
                    new String(
                            cipher.doFinal(recordBytes, 12, recordBytes.length - 12),
                            StandardCharsets.UTF_8);
            // The memo is replaced only after a successful decryption, so a failed read leaves any
            // earlier memo in place.
            cachedKey = new Rules.Alert(stored, key);
            return key;
        } catch (Exception ignored) {
            // Any failure reads as unpaired
            return "";
        }
    }

    public static void logNotificationReceived(Intent intent) {
        // Entry point for a received message. The analytics event "_nr" goes out only when
        // shouldUploadScionMetrics allows it, and the delivery event goes out only outside direct
        // boot when export is enabled; the two checks are independent of each other.
        if (shouldUploadScionMetrics(intent)) {
            logToScion("_nr", intent.getExtras());
        }

        if (intent != null
                && !"com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())
                && deliveryMetricsExportToBigQueryEnabled()) {
            sendMessageDeliveryUsageEvent(intent);
        }
    }

    public static boolean deliveryMetricsExportToBigQueryEnabled() {
        // getInstance throws IllegalStateException when no default app is initialized; that is
        // taken as direct boot, and nothing is exported.
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            Log.i("FirebaseMessaging",
                    "FirebaseApp has not being initialized. Device might be in direct boot mode. Skip exporting delivery metrics to Big Query");
            return false;
        }
        FirebaseApp app = FirebaseApp.getInstance();
        app.checkNotDeleted();
        Context applicationContext = app.applicationContext;
        SharedPreferences preferences = applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        // contains is checked first so an explicit false in preferences overrides a true in the
        // manifest meta-data; with neither source set, the result is false.
        if (preferences.contains("export_to_big_query")) {
            return preferences.getBoolean("export_to_big_query", false);
        }
        try {
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    Bundle metaData = applicationInfo.metaData;
                    if (metaData != null && metaData.containsKey("delivery_metrics_exported_to_big_query_enabled")) {
                        return applicationInfo.metaData.getBoolean("delivery_metrics_exported_to_big_query_enabled",
                                false);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // an unknown package exports nothing
        }
        return false;
    }

    // The project number: from the message, else the sender ID, else the app ID
    private static long projectNumber(Bundle extras) {
        // Each source that fails to parse is logged and the next one is tried. As the last step,
        // an app ID not starting with "1:" is parsed whole; otherwise its second colon field is
        // used, so "1:1234:android:ab" gives 1234.
        if (extras.containsKey("google.c.sender.id")) {
            try {
                return Long.parseLong(extras.getString("google.c.sender.id"));
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "error parsing project number", e);
            }
        }
        FirebaseApp app = FirebaseApp.getInstance();
        app.checkNotDeleted();
        FirebaseOptions options = app.options;
        String gcmSenderId = options.gcmSenderId;
        if (gcmSenderId != null) {
            try {
                return Long.parseLong(gcmSenderId);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "error parsing sender ID", e);
            }
        }
        app.checkNotDeleted();
        String appId = options.applicationId;
        if (!appId.startsWith("1:")) {
            try {
                return Long.parseLong(appId);
            } catch (NumberFormatException e) {
                Log.w("FirebaseMessaging", "error parsing app ID", e);
                return 0L;
            }
        }
        String[] parts = appId.split(":");
        // For example, "1:" splits into a single part, so 0 is returned without parsing.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            Log.w("FirebaseMessaging", "error parsing app ID", e);
            return 0L;
        }
    }

    private static void sendMessageDeliveryUsageEvent(Intent intent) {
        // Builds a MessagingClientEvent from the message extras and queues it. When "google.to" is
        // absent, this method blocks in await for the installation ID, and await throws
        // IllegalStateException on the main thread.
        TransportFactory transportFactory = (TransportFactory) FirebaseMessaging.transportFactory.get();
        if (transportFactory == null) {
            Log.e("FirebaseMessaging",
                    "TransportFactory is null. Skip exporting message delivery metrics to Big Query");
            return;
        }
        if (intent == null) {
            return;
        }

        int ttlSeconds;
        Bundle extras = intent.getExtras();
        // A missing extras bundle is treated as empty, so every field below falls back to its
        // default.
        if (extras == null) {
            extras = Bundle.EMPTY;
        }
        // The TTL may arrive as an Integer or a String; any other type, or an unparsable string,
        // becomes 0.
        Object ttl = extras.get("google.ttl");
        if (ttl instanceof Integer) {
            ttlSeconds = (int) ttl;
        } else if (ttl instanceof String) {
            try {
                ttlSeconds = Integer.parseInt((String) ttl);
            } catch (NumberFormatException unused) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + ttl);
                ttlSeconds = 0;
            }
        } else {
            ttlSeconds = 0;
        }

        String instanceId = extras.getString("google.to");
        if (TextUtils.isEmpty(instanceId)) {
            // A failure or interruption while fetching the installation ID leaves this method as a
            // RuntimeException, since the catch near the end does not cover this step.
            try {
                FirebaseApp app = FirebaseApp.getInstance();
                app.checkNotDeleted();
                instanceId = (String) await(
                        ((FirebaseInstallations) app.componentRuntime.get(FirebaseInstallationsApi.class)).getId());
            } catch (ExecutionException | InterruptedException exception) {
                throw new RuntimeException(exception);
            }
        }

        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        firebaseApp.checkNotDeleted();
        String packageName = firebaseApp.applicationContext.getPackageName();
        MessagingClientEvent$MessageType eventType = Store.isNotification(extras) ?
                MessagingClientEvent$MessageType.DISPLAY_NOTIFICATION :
                MessagingClientEvent$MessageType.DATA_MESSAGE;

        String priorityValue = extras.getString("google.delivered_priority");
        int toPriority;
        // Priority is chosen in order: the delivered priority, then the reduced flag, then the
        // requested priority. High maps to 10, normal to 5 and anything else to 0. For example, no
        // delivered priority plus "google.priority_reduced" of "1" gives 5 even when
        // "google.priority" is high.
        if (priorityValue == null && "1".equals(extras.getString("google.priority_reduced"))) {
            toPriority = 2;
        } else {
            if (priorityValue == null) {
                priorityValue = extras.getString("google.priority");
            }
            if ("high".equals(priorityValue)) {
                toPriority = 1;
            } else if ("normal".equals(priorityValue)) {
                toPriority = 2;
            } else {
                toPriority = 0;
            }
        }

        int priority = 0;
        if (toPriority == 2) {
            priority = 5;
        } else if (toPriority == 1) {
            priority = 10;
        }

        String messageId = extras.getString("google.message_id");
        // The legacy "message_id" key is read only when "google.message_id" is missing; if both
        // are absent, the id is an empty string.
        if (messageId == null) {
            messageId = extras.getString("message_id");
        }

        messageId = messageId != null ? messageId : "";
        String from = extras.getString("from");
        // Only sends to a topic carry one, so any other sender leaves the topic empty.
        String topic = from != null && from.startsWith("/topics/") ? from : "";

        String collapseKey = extras.getString("collapse_key");
        if (collapseKey == null) {
            collapseKey = "";
        }

        String messageLabel = extras.getString("google.c.a.m_l");
        if (messageLabel == null) {
            messageLabel = "";
        }

        String messageChannel = extras.getString("google.c.a.c_l");
        if (messageChannel == null) {
            messageChannel = "";
        }

        long number = projectNumber(extras);
        // A negative project number is clamped to 0, the same value projectNumber returns when
        // every source fails.
        long senderNumber = number > 0L ? number : 0L;

        MessagingClientEvent clientEvent = new MessagingClientEvent(senderNumber, messageId, instanceId, eventType, packageName, collapseKey, priority, ttlSeconds, topic, messageLabel, messageChannel);
        try {
            // A product ID carried in the intent overrides the fixed default.
            int productId = intent.getIntExtra("google.product_id", 111881503);
            AutoValue_ProductData productData = new AutoValue_ProductData(Integer.valueOf(productId));
            Encoding encoding = new Encoding("proto");
            FirebaseCommonRegistrar$$ExternalSyntheticLambda0 transformer = new FirebaseCommonRegistrar$$ExternalSyntheticLambda0(1);
            TransportFactoryImpl impl = (TransportFactoryImpl) transportFactory;
            Set supported = impl.supportedPayloadEncodings;
            // The factory must support the proto encoding. Otherwise the IllegalArgumentException
            // is caught below and logged, and no event is sent.
            if (!supported.contains(encoding)) {
                throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", encoding, supported));
            }
            SharedPreferencesQueue queue = new SharedPreferencesQueue(impl.transportContext, encoding, transformer, impl.transportInternal);
            MessagingClientEventExtension ext = new MessagingClientEventExtension(clientEvent);
            queue.send(new AutoValue_Event(ext, productData));
        } catch (RuntimeException e) {
            Log.w("FirebaseMessaging", "Failed to send big query analytics payload.", e);
        }
    }

    public static void d(String tag, String message, Object object) {
        // Logs at debug level under the tag prefixed "TRuntime.", formatting message with its
        // single argument; isLoggable is checked first so String.format runs only when that tag is
        // enabled.
        String runtimeTag = "TRuntime.".concat(tag);
        if (android.util.Log.isLoggable(runtimeTag, android.util.Log.DEBUG)) {
            android.util.Log.d(runtimeTag, String.format(message, object));
        }
    }

    public static void e(String tag, String message, Exception exception) {
        // Error-level counterpart of d, using the same tag prefix and the same isLoggable gate.
        String runtimeTag = "TRuntime.".concat(tag);
        if (android.util.Log.isLoggable(runtimeTag, android.util.Log.ERROR)) {
            android.util.Log.e(runtimeTag, message, exception);
        }
    }

    public static void logToScion(String event, Bundle bundle) {
        // Returns early when no default FirebaseApp exists; otherwise it maps message extras to
        // analytics parameters.
        try {
            FirebaseApp.getInstance();
        } catch (IllegalStateException unused) {
            Log.e("FirebaseMessaging", "Default FirebaseApp has not been initialized. Skip logging event to GA.");
            return;
        }

        // A null bundle becomes an empty one, so the getString calls below return null instead of
        // throwing.
        if (bundle == null) {
            bundle = new Bundle();
        }
        Bundle scionPayload = new Bundle();
        String campaignId = bundle.getString("google.c.a.c_id");
        if (campaignId != null) {
            scionPayload.putString("_nmid", campaignId);
        }
        String composerLabel = bundle.getString("google.c.a.c_l");
        if (composerLabel != null) {
            scionPayload.putString("_nmn", composerLabel);
        }
        String messageLabel = bundle.getString("google.c.a.m_l");
        if (!TextUtils.isEmpty(messageLabel)) {
            scionPayload.putString("label", messageLabel);
        }
        String messageChannel = bundle.getString("google.c.a.m_c");
        if (!TextUtils.isEmpty(messageChannel)) {
            scionPayload.putString("message_channel", messageChannel);
        }
        String from = bundle.getString("from");
        if (from != null && from.startsWith("/topics/")) {
            scionPayload.putString("_nt", from);
        }
        String timestamp = bundle.getString("google.c.a.ts");
        if (timestamp != null) {
            // An unparsable timestamp is logged and left out, while the other parameters are still
            // built.
            try {
                scionPayload.putInt("_nmt", Integer.parseInt(timestamp));
            } catch (NumberFormatException e) {
                android.util.Log.w("FirebaseMessaging", "Error while parsing timestamp in GCM event", e);
            }
        }
        String deviceTime = bundle.containsKey("google.c.a.udt") ? bundle.getString("google.c.a.udt") : null;
        if (deviceTime != null) {
            try {
                scionPayload.putInt("_ndt", Integer.parseInt(deviceTime));
            } catch (NumberFormatException e) {
                android.util.Log.w("FirebaseMessaging", "Error while parsing use_device_time in GCM event", e);
            }
        }

        String messageType = "display";
        if (!Store.isNotification(bundle)) {
            messageType = "data";
        }

        // The message type is attached only for the events "_nr" and "_nf"; it is "display" when
        // Store.isNotification holds for the bundle, else "data".
        if ("_nr".equals(event) || "_nf".equals(event)) {
            scionPayload.putString("_nmc", messageType);
        }
        if (android.util.Log.isLoggable("FirebaseMessaging", android.util.Log.DEBUG)) {
            android.util.Log.d("FirebaseMessaging", "Logging to scion event=" + event + " scionPayload=" + scionPayload);
        }

        FirebaseApp firebaseApp = FirebaseApp.getInstance();
        firebaseApp.checkNotDeleted();
        Helpers.requireNull(firebaseApp.componentRuntime.get(AnalyticsConnector.class));
        android.util.Log.w("FirebaseMessaging", "Unable to log event: analytics library is missing");
    }

    public static synchronized void markForwarded(Context context, HashSet sentSequences) {
        // Rewrites the spool through Reporter.markForwarded using the given sequences. An empty
        // set returns before touching storage, and any failure leaves the stored spool unchanged.
        if (sentSequences.isEmpty()) {
            return;
        }
        try {
            p(context).edit()
                    .putString("events", Reporter.markForwarded(
                            p(context).getString("events", "[]"), sentSequences))
                    .commit();
        } catch (Exception e) {
            // the spool is left as it was
        }
    }

    public static synchronized void removeSentEvents(Context context, int count) {
        // Drops the first count events through Rules.dropFirst. apply writes in the background,
        // but later reads from this preferences object see the new value at once.
        p(context).edit()
                .putString("events",
                        Rules.dropFirst(count, p(context).getString("events", "[]")))
                .apply();
    }

    public static void markAsked(Context context, String permission) {
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        HashSet<String> asked = new HashSet<>(
                p(context).getStringSet("askedPermissions", new HashSet<>()));
        asked.add(permission);
        p(context).edit()
                .putStringSet("askedPermissions", asked)
                .commit();
    }

    public static void markForwardDone(Context context) {
        // Counts one more completed forwarding and clears dialPending in the same edit, so the two
        // never appear out of step; saveForwarding resets both when the forwarding changes.
        p(context).edit()
                .putInt("forwardDone",
                        p(context).getInt("forwardDone", 0)
                                + 1)
                .remove("dialPending")
                .apply();
    }

    // Points the screener url at the given functions url, when that is a screener
    // address and either the known screener host or the recorded functions url.
    public static void moveScreener(Context context, String functionsUrl) {
        SharedPreferences prefs = p(context);
        String portal = prefs.getString("url", "");
        // Without a stored url there is nothing to move, so the method returns.
        if (portal.isEmpty()) {
            return;
        }
        // A url on twil.io is recorded as the functions url.
        if (prefs.getString("functions", "").isEmpty() && twilio(portal)) {
            prefs.edit().putString("functions", portal).commit();
        }
        // Read again after the possible commit above, so a url just recorded as functions counts
        // as current.
        String current = p(context).getString("functions", "");
        // The target must pass Rules.screenerAddress and equal either the fixed screener address
        // or a non-empty recorded functions url; anything else yields "" and leaves url untouched.
        String target =
                functionsUrl != null
                        && Rules.screenerAddress(functionsUrl)
                        && (functionsUrl.equals("https://calls.screener.example")
                                || (current != null && !current.isEmpty() && functionsUrl.equals(current)))
                        ? functionsUrl
                        : "";
        // The url is written only when the target differs from it, which avoids a redundant
        // commit.
        if (!target.isEmpty() && !target.equals(portal)) {
            prefs.edit().putString("url", target).commit();
        }
    }

    public static Object await(zzw task)
            throws InterruptedException, ExecutionException {
        // Blocks until the task finishes, then returns its outcome through awaitResult. It throws
        // IllegalStateException on the main thread, where blocking would stall the UI, and it also
        // rejects the Google API handler thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        } else {
            zzah.checkNotGoogleApiHandlerThread();
            zzah.checkNotNull(task, "Task must not be null");
            // A finished task is read at once, without attaching any listeners.
            if (task.isComplete()) {
                return awaitResult(task);
            } else {
                // One waiter is registered as the success, failure and cancel listener on
                // TaskExecutors.zza, so any outcome of the task releases it; the method then
                // blocks in waiter.zza.await.
                zzad waiter = new zzad();
                zzt executor = TaskExecutors.zza;
                task.addOnSuccessListener(executor, waiter);
                zzh failureListener = new zzh(executor, (OnFailureListener) waiter);
                zzr listeners = task.zzb;
                listeners.zza(failureListener);
                task.zzi();
                listeners.zza(new zzh(executor, (OnCanceledListener) waiter));
                task.zzi();
                waiter.zza.await();
                return awaitResult(task);
            }
        }
    }

    public static Object await(zzw task, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Works the same as the untimed await, but when the wait in waiter.zza.await runs past
        // timeout without an outcome, it throws TimeoutException instead of returning.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        } else {
            zzah.checkNotGoogleApiHandlerThread();
            zzah.checkNotNull(task, "Task must not be null");
            zzah.checkNotNull(timeUnit, "TimeUnit must not be null");
            if (task.isComplete()) {
                return awaitResult(task);
            } else {
                zzad waiter = new zzad();
                zzt executor = TaskExecutors.zza;
                task.addOnSuccessListener(executor, waiter);
                zzh failureListener = new zzh(executor, (OnFailureListener) waiter);
                zzr listeners = task.zzb;
                listeners.zza(failureListener);
                task.zzi();
                listeners.zza(new zzh(executor, (OnCanceledListener) waiter));
                task.zzi();
                if (waiter.zza.await(timeout, timeUnit)) {
                    return awaitResult(task);
                } else {
                    throw new TimeoutException("Timed out waiting for Task");
                }
            }
        }
    }

    public static Object awaitResult(zzw task)
            throws ExecutionException {
        // Turns a finished task into a value or an exception: the result on success,
        // CancellationException when task.zzd is set, and otherwise an ExecutionException wrapping
        // the task's exception.
        if (task.isSuccessful()) {
            return task.getResult();
        } else if (task.zzd) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    // Stores a new enrollment and resets the state kept for the previous one;
    // the cached plaintext key is dropped.
    public static void save(Context context, Rules.Enrollment enrollment)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableEntryException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {
        // The editor collects every change and commits once at the end, so a failure while sealing
        // the key throws before anything is written and the previous enrollment stays intact.
        SharedPreferences.Editor editor =
                p(context).edit()
                        .putString("url", enrollment.url)
                        .putString("functions", twilio(enrollment.url) ? enrollment.url : "")
                        .putString("number", (String) enrollment.number)
                        .putString("portal", (String) enrollment.portal);
        // The key is sealed at rest; the stored record is the IV followed by the ciphertext.
        String key = (String) enrollment.key;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore cipher picks a fresh random IV on each save, and getIV
        // returns it for the record.
        cipher.init(Cipher.ENCRYPT_MODE, secret());
        byte[] ciphertext = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] record = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, record, 0, iv.length);
        System.arraycopy(ciphertext, 0, record, iv.length, ciphertext.length);
        // Flags tied to the previous enrollment are removed, and first, handoff and portalStale
        // are set, so the new pairing starts from a clean state; unlike clear, this also removes
        // offCodes.
        editor
                .putString("key", Base64.encodeToString(record, Base64.NO_WRAP))
                .remove("seen")
                .remove("ended")
                .remove("keyReplaced")
                .remove("testPassed")
                .remove("forwardingOff")
                .remove("offCodes")
                .putBoolean("first", true)
                .putBoolean("handoff", true)
                .putBoolean("portalStale", true)
                .commit();
        // The memo is cleared only after the commit; it would miss anyway, since it is keyed by
        // the old stored string.
        cachedKey = null;
    }

    public static void saveDialPending(Context context, boolean dialPending) {
        // Written synchronously; markForwardDone clears this flag, and saveForwarding clears it
        // when the fingerprint changes.
        p(context).edit()
                .putBoolean("dialPending", dialPending)
                .commit();
    }

    public static Rules.Forwarding forwarding(Context context) {
        // Returns null when nothing is stored, the JSON cannot be read, or Rules.parseForwarding
        // yields null, so callers must handle null.
        String stored = p(context).getString("forwarding", "");
        Rules.Forwarding forwarding = null;
        if (stored != null && !stored.isEmpty()) {
            try {
                forwarding = Rules.parseForwarding(new JSONObject(stored));
            } catch (JSONException ignored) {
                // an unreadable record reads as none
            }
        }
        return forwarding;
    }

    public static synchronized void saveForwarding(Context context, JSONObject data) {
        // Synchronized so two concurrent saves cannot both compare against the same prior record.
        Rules.Forwarding fields = Rules.parseForwarding(data);
        if (fields == null) {
            // Nothing parseable; the prior record stays.
            return;
        }
        SharedPreferences.Editor editor =
                p(context).edit().putString("forwarding", data.toString());
        // A forwarding with a new fingerprint starts over: its progress is forgotten.
        Rules.Forwarding prior = forwarding(context);
        // prior is read before apply, so it is the stored record rather than data; a first save
        // has no prior, so its progress is cleared as well.
        if (prior == null
                || !prior.fingerprint().equals(fields.fingerprint())) {
            editor.remove("forwardDone").remove("dialPending");
        }
        editor.apply();
    }

    public static void savePortalNotes(Context context, JSONObject payload) {
        SharedPreferences.Editor prefs = p(context).edit();
        // Only keys present in the payload are written, and absent ones keep their stored values.
        // For help, the text and href are stored as empty strings when the help object lacks them.
        if (payload.has("forwardingOff")) {
            prefs.putBoolean("forwardingOff", payload.optBoolean("forwardingOff"));
        }
        JSONObject help = payload.optJSONObject("help");
        if (help != null) {
            prefs.putString("help", help.optString("text")).putString("helpHref", help.optString("href"));
        }
        if (payload.has("language")) {
            // Normalized with Rules.accountLanguage, the same function of applies when reading the
            // value back.
            prefs.putString("language", Rules.accountLanguage(payload.optString("language")));
        }
        prefs.apply();
    }

    public static SecretKey secret()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
        CertificateException {
        // Returns the AES key under alias "screener" in AndroidKeyStore, creating a 256-bit GCM
        // no-padding key on first use. If the entry is lost, a new key is made, the stored record
        // no longer decrypts, and key reads as unpaired.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the Android keystore can be queried.
        store.load(null);
        if (store.containsAlias("screener")) {
            return ((KeyStore.SecretKeyEntry) store.getEntry("screener", null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                        "screener",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
        return generator.generateKey();
    }

    public static boolean shouldUploadScionMetrics(Intent intent) {
        // Analytics runs only for messages outside direct boot whose extras set "google.c.a.e" to
        // "1"; a message without extras gives false.
        if (intent == null || "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction())) {
            return false;
        }
        Bundle extras = intent.getExtras();
        return extras != null && "1".equals(extras.getString("google.c.a.e"));
    }

    public static void startWalk(Context context) {
        // Starts a walk now with no offers made; walking then stays true for 30 minutes from
        // walkAt.
        p(context).edit()
                .putLong("walkAt", System.currentTimeMillis())
                .putInt("walkOffered", 0)
                .commit();
    }

    /**
     * Removing both keys ends the walk at once, since a missing walkAt reads as 0 in walking.
     */
    public static void endWalk(Context context) {
        p(context).edit()
                .remove("walkAt")
                .remove("walkOffered")
                .commit();
    }

    public static void markOffered(Context context, int bits) {
        // ORs bits into the stored offers while a walk is active, or starts from bits alone once
        // it has expired, and renews walkAt so the window restarts. For example, stored 1 plus
        // bits 2 within the window gives 3; after 31 minutes it gives 2.
        p(context).edit()
                .putInt("walkOffered", (walking(context)
                                ? p(context).getInt("walkOffered", 0)
                                : 0) | bits)
                .putLong("walkAt", System.currentTimeMillis())
                .commit();
    }

    public static String url(Context context) {
        return p(context).getString("url", "");
    }

    public static boolean twilio(String url) {
        try {
            // True only for a parseable URI whose host ends in ".twil.io"; a malformed url or one
            // without a host gives false.
            String host = new URI(url).getHost();
            return host != null && host.endsWith(".twil.io");
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    // The full address of the latest published build, when the portal and a relative path are known.
    public static String updateUrl(Context context) {
        String path = p(context).getString("latestPath", "");
        // The path must start with exactly one slash to be appended to the portal. For example,
        // "/app.apk" is appended, while "app.apk" or "//app.apk" give "", as does an empty portal.
        return portal(context).isEmpty() || !path.startsWith("/") || path.startsWith("//")
                ? ""
                : portal(context) + path;
    }

    public static boolean walking(Context context) {
        // Compares elapsed milliseconds with 30 minutes, which is 1,800,000 ms. With no walkAt,
        // the default 0 makes the elapsed time the whole epoch time, so the result is false.
        return System.currentTimeMillis()
                        - p(context).getLong("walkAt", 0)
                < 30 * 60 * 1000L;
    }

    public static <TResult> zzw<TResult> call(
            Executor executor, Callable<TResult> callable) {
        // Runs callable on executor, wrapped in zzc together with a new task, and returns that
        // task at once; a null executor is rejected first.
        zzah.checkNotNull(executor, "Executor must not be null");
        zzw<TResult> task = new zzw<>();
        executor.execute(new zzc(task, callable, 10));
        return task;
    }

    public static <TResult> zzw<TResult> forResult(TResult value) {
        // Passes value to a new task through zzb before returning it, for callers that expect a
        // task but already hold the value.
        zzw<TResult> task = new zzw<>();
        task.zzb(value);
        return task;
    }
}
