/*
 * Packs several unrelated callbacks into one class that holds two captured objects, first and
 * second; what they mean depends on which interface method is called. apply loads a batch of
 * queued transport events and attaches their stored metadata. create builds a component: either a
 * library version record or a traced factory call. done lands account and call-screen replies on
 * their screens, and execute deletes uploaded events or records dropped counts. run makes the
 * member API requests, while onComplete and then finish a service task or drop a pending token
 * request.
 */
package io.local.screener;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Trace;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_EventStoreConfig;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$Metadata;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.messaging.EnhancedIntentService;
import com.google.firebase.messaging.GmsRpc;
import com.google.firebase.messaging.RequestDeduplicator;
import com.google.firebase.messaging.SharedPreferencesQueue;
import com.google.firebase.platforminfo.AutoValue_LibraryVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Callbacks bound to two captured values; {@code kind} selects which one
 *  a call site means.
 */
public final class ScreenCallback
        implements SynchronizationGuard.CriticalSection,
                   SQLiteEventStore.Function,
                   OnCompleteListener,
                   Continuation,
                   ComponentFactory,
                   MemberApi.Done,
                   MemberApi.Task {
    /**
     * Chooses the branch inside create, done, execute and run; apply, onComplete and then never
     * read it.
     */
    private final int kind;
    private final Object first;
    private final Object second;

    /**
     * Stores first and second exactly as given; for example, FormRunnable passes the screen and
     * the phone number here for the code request.
     */
    public ScreenCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Takes the name first but stores it in second and the target in first, so both constructors
     * leave the target in first and the name in second.
     */
    public ScreenCallback(String name, Object target, int kind) {
        this.kind = kind;
        this.first = target;
        this.second = name;
    }

    @Override
    public Object apply(Object obj) {
        // The argument is the open database the store hands to this function.
        SQLiteDatabase db = (SQLiteDatabase) obj;
        SQLiteEventStore eventStore = (SQLiteEventStore) first;
        AutoValue_EventStoreConfig config = eventStore.config;
        // The limit starts as the whole batch size and then shrinks to what is left. For example,
        // a batch size of 200 with 150 events from the first context leaves 50 for the next
        // priority.
        int remainingLimit = config.loadBatchSize;
        AutoValue_TransportContext context = (AutoValue_TransportContext) second;
        ArrayList queuedEvents = eventStore.loadEvents(db, context, remainingLimit);
        Priority[] values = Priority.values();
        // Tops up the batch from the same backend at each other priority, in Priority.values()
        // order, reusing the backend name and extras of the original context.
        for (Priority p : values) {
            if (p != context.priority) {
                int count = queuedEvents.size();
                remainingLimit = config.loadBatchSize - count;
                // Once the batch is full, later priorities are not queried at all.
                if (remainingLimit <= 0) {
                    break;
                }
                AutoValue_TransportContext.Builder builder = AutoValue_TransportContext.builder();
                String backendName = context.backendName;
                builder.setBackendName(backendName);
                if (p == null) {
                    throw new NullPointerException("Null priority");
                }
                // The builder's steps and number fields take the priority and the extras of the
                // original context.
                builder.steps = p;
                builder.number = context.extras;
                queuedEvents.addAll(eventStore.loadEvents(db, builder.build(), remainingLimit));
            }
        }
        // Attach each loaded event's metadata.
        Map<Long, Set<SQLiteEventStore$Metadata>> metadataById = new HashMap<>();
        // Builds one IN clause over every loaded event id: ids 4, 9 and 12 give event_id IN
        // (4,9,12), so the metadata for the whole batch comes back in a single query.
        StringBuilder sb = new StringBuilder();
        sb.append("event_id IN (");
        for (int i = 0; i < queuedEvents.size(); i++) {
            AutoValue_PersistedEvent persistedEvent = (AutoValue_PersistedEvent) queuedEvents.get(i);
            sb.append(persistedEvent.id);
            if (i < queuedEvents.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        final String[] columns = { "event_id", "name", "value" };
        Cursor cursor = db.query("event_metadata", columns, sb.toString(), null, null, null, null);
        try {
            // An event can carry several name/value rows, so rows are grouped into a set per event
            // id, and the set is created on that id's first row.
            while (cursor.moveToNext()) {
                long eventId = cursor.getLong(0);
                Set<SQLiteEventStore$Metadata> metadataSet = metadataById.get(eventId);
                if (metadataSet == null) {
                    metadataSet = new HashSet<SQLiteEventStore$Metadata>();
                    metadataById.put(eventId, metadataSet);
                }
                SQLiteEventStore$Metadata metadata = new SQLiteEventStore$Metadata(cursor.getString(1), cursor.getString(2));
                metadataSet.add(metadata);
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            cursor.close();
        }
        // Events that have metadata are rebuilt through their builder with each pair added, then
        // swapped in through the iterator so the list keeps its order. Events without metadata
        // stay as loaded.
        for (ListIterator listIterator = queuedEvents.listIterator(); listIterator.hasNext();) {
            AutoValue_PersistedEvent persistedEvent = (AutoValue_PersistedEvent) listIterator.next();
            if (metadataById.containsKey(persistedEvent.id)) {
                GmsRpc rpcEvent = persistedEvent.event.toBuilder();
                long persistedId = persistedEvent.id;
                for (SQLiteEventStore$Metadata metadata : metadataById.get(persistedId)) {
                    rpcEvent.addMetadata(metadata.key, metadata.value);
                }
                AutoValue_EventInternal newInternal = rpcEvent.build();
                AutoValue_PersistedEvent newPersisted = new AutoValue_PersistedEvent(persistedId, persistedEvent.transportContext, newInternal);
                listIterator.set(newPersisted);
            }
        }
        return queuedEvents;
    }

    @Override
    public Object create(SharedPreferencesQueue componentContainer) {
        // Kind 6 builds a version record from the captured name and the version the extractor
        // reads out of the container's Context. Any other kind delegates to the captured
        // component's own factory.
        switch (kind) {
            case 6: {
                Context context = (Context) componentContainer.get(Context.class);
                FirebaseCommonRegistrar$$ExternalSyntheticLambda0 extractor = (FirebaseCommonRegistrar$$ExternalSyntheticLambda0) first;
                String version = extractor.extract(context);
                String name = (String) second;
                AutoValue_LibraryVersion libraryVersion = new AutoValue_LibraryVersion(name, version);
                return libraryVersion;
            }
            default: {
                Component c = (Component) first;
                String traceName = (String) second;
                try {
                    // The factory call is wrapped in a trace section named by second, and finally
                    // ends it even when the factory throws, so begin and end stay paired.
                    Trace.beginSection(traceName);
                    return c.factory.create(componentContainer);
                } finally {
                    Trace.endSection();
                }
            }
        }
    }

    @Override
    public void done(Object r, MemberApi.Problem err) {
        // Kind 8 lands the account load on an AccountScreen. Any other kind lands a calls-screen
        // action's reply in the box captured as second.
        switch (kind) {
            case 8: {
                AccountScreen screen = (AccountScreen) first;
                JSONObject result = (JSONObject) r;
                // Only a success replaces the stored account, marks the screen fresh for stale()
                // and redraws it.
                if (err == null) {
                    screen.account = result;
                    screen.markLoaded();
                    screen.draw(result);
                }
                boolean failed = err != null;
                // This runs on both outcomes, with the captured box and a flag telling
                // fillOffFirst whether the load failed.
                screen.fillOffFirst((LinearLayout) second, result, failed);
                return;
            }
            default: {
                CallsScreen screen = (CallsScreen) first;
                LinearLayout box = (LinearLayout) second;
                // The box is cleared first, so each reply replaces the previous banner or problem
                // view.
                box.removeAllViews();
                if (err != null) {
                    // A failure shows the problem view with no retry; for a sign_in problem this
                    // is the sign-in card.
                    box.addView(screen.problemView(err, null));
                    Screen.reveal(box);
                } else {
                    JSONObject result = (JSONObject) r;
                    // str returns blank for a missing or non-string message, so the notice and
                    // banner never get null.
                    String message = Screen.str(result, "message");
                    screen.notice = message;
                    box.addView(Ui.banner(screen.activity, screen.notice, false));
                    // After the notice is shown, the screen reloads its data.
                    screen.reload();
                }
                return;
            }
        }
    }

    @Override
    public Object execute() {
        // Kind 1 deletes the captured events from the store. Any other kind records how many
        // events were dropped per backend.
        switch (kind) {
            case 1: {
                Uploader uploader = (Uploader) first;
                SQLiteEventStore eventStore = (SQLiteEventStore) uploader.eventStore;
                final Iterable persistedEvents = (Iterable) second;
                // An empty collection skips the statement entirely.
                if (persistedEvents.iterator().hasNext()) {
                    String sql = "DELETE FROM events WHERE _id in " + SQLiteEventStore.toIdList(persistedEvents);
                    eventStore.getDb().compileStatement(sql).execute();
                }
                return null;
            }
            default: {
                Uploader uploader = (Uploader) first;
                Map counts = (Map) second;
                for (Map.Entry e : ((Set<Map.Entry<String, Integer>>) counts.entrySet())) {
                    // Each entry maps a backend name to its dropped count, widened to long for the
                    // metrics store.
                    long eventCount = ((Integer) e.getValue()).intValue();
                    LogEventDropped.Reason reason = LogEventDropped.Reason.INVALID_PAYLOD;
                    String backend = (String) e.getKey();
                    // Record the dropped events per backend.
                    SQLiteEventStore metricsStore = (SQLiteEventStore) uploader.clientHealthMetricsStore;
                    metricsStore.recordLogEventDropped(eventCount, reason, backend);
                }
                return null;
            }
        }
    }

    @Override
    public void onComplete(zzw task) {
        // Finishes the service's work for the intent captured as second, without looking at how
        // the task ended.
        EnhancedIntentService service = (EnhancedIntentService) first;
        service.finishTask((Intent) second);
    }

    @Override
    public Object run() throws MemberApi.Problem {
        Object secondArg = second;
        Object firstArg = first;
        // Kind 0 asks for a texted code, 9 deletes the account, 11 saves settings, and any other
        // kind fetches one voicemail.
        switch (kind) {
            case 0: {
                String phone = (String) secondArg;
                Screen self = (Screen) firstArg;
                JSONObject body = new JSONObject();
                try {
                    body.put("phone", phone);
                } catch (Exception e) {}
                // Posts to sign-in/code/send with a body holding only the phone number as typed
                // and trimmed.
                return MemberApi.send(self.activity, "POST", "sign-in/code/send", body, null, null);
            }
            case 9: {
                AccountScreen accountScreen = (AccountScreen) firstArg;
                JSONObject body = (JSONObject) secondArg;
                // The deletion body is built by the caller and sent unchanged.
                return MemberApi.post(accountScreen.activity, "account/delete", body);
            }
            case 11: {
                SettingsScreen settingsScreen = (SettingsScreen) firstArg;
                JSONObject body = (JSONObject) secondArg;
                return MemberApi.post(settingsScreen.activity, "settings", body);
            }
            default: {
                String voiceId = (String) secondArg;
                VoicemailScreen voicemailScreen = (VoicemailScreen) firstArg;
                MemberApi.id(voiceId);
                // The voicemail id becomes the final path segment, so id 42 requests
                // voicemails/42.
                String segment = "voicemails/" + voiceId;
                return MemberApi.get(voicemailScreen.activity, segment);
            }
        }
    }

    @Override
    public Object then(zzw task) {
        RequestDeduplicator deduplicator = (RequestDeduplicator) first;
        String token = (String) second;
        // The token's pending entry is removed while holding the deduplicator's monitor, then the
        // same task is returned unchanged as the continuation's result.
        synchronized (deduplicator) {
            ArrayMap tokenRequests = (ArrayMap) deduplicator.getTokenRequests;
            tokenRequests.remove(token);
            return task;
        }
    }
}
