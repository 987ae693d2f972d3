/*
 * Several unrelated callbacks share one class. kind chooses the branch inside run and apply, while
 * execute, done and then ignore it and read target, arg and extra in fixed roles. The run branches
 * do blocking member API work: a setup POST, a voicemail delete and a sample download into a file.
 * done finishes a calls-screen action. The other methods serve the Google datatransport event
 * store and Firebase Messaging: execute stores an event and schedules its upload, apply reads or
 * writes the events tables in a database callback, and then saves a fetched messaging token.
 */
package io.local.screener;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.AutoValue_EventInternal;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.firebase.transport.GlobalMetrics;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics;
import com.google.android.datatransport.runtime.firebase.transport.StorageMetrics;
import com.google.android.datatransport.runtime.firebase.transport.TimeWindow;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_EventStoreConfig;
import com.google.android.datatransport.runtime.scheduling.persistence.AutoValue_PersistedEvent;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore$$ExternalSyntheticLambda9;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.util.PriorityMapping;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.zzw;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.GmsRpc;
import com.google.firebase.messaging.RequestDeduplicator;
import com.google.firebase.messaging.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class SetupCallback implements MemberApi.Task, MemberApi.Done, SynchronizationGuard.CriticalSection, SQLiteEventStore.Function, SuccessContinuation {
    /**
     * Chooses the branch in run and apply only.
     */
    public final int kind;
    /**
     * The roles of target, arg and extra differ per branch, and each is cast where it is used. An
     * instance built with the wrong object types fails with ClassCastException only when its
     * branch runs.
     */
    public final Object target;
    public final Object arg;
    public final Object extra;

    public SetupCallback(Object target, Object arg, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override // io.local.screener.MemberApi.Task
    public final Object run() throws MemberApi.Problem {
        Object obj = this.extra;
        Object obj2 = this.arg;
        Object obj3 = this.target;
        switch (this.kind) {
            case 0:
                // Case 0: target is a SetupScreen, arg the endpoint and extra the JSON body. This
                // is the same POST that SetupScreen.send makes.
                return MemberApi.post(((SetupScreen) obj3).a, (String) obj2, (JSONObject) obj);
            case 7:
                // Case 7: target is an UndoBar whose tick field holds the SettingsScreen used as
                // the context. arg is the sample path and extra the file to download into.
                File file = (File) obj;
                Context context = ((SettingsScreen) ((UndoBar) obj3).tick).a;
                String str = (String) obj2;
                // A null path is matched as the empty string, so it fails the pattern instead of
                // throwing.
                Matcher matcher = MemberApi.SAMPLE.matcher(str == null ? "" : str);
                // Two checks must pass: the whole path must match SAMPLE, and group 1 must not
                // contain '..' so the captured part cannot climb a directory. Either failure is
                // reported as a 404 with the same text shown for a missing sample.
                if (!matcher.matches() || matcher.group(1).contains("..")) {
                    throw new MemberApi.Problem(404, "not_found", context.getString(R.string.cant_play_sample));
                }
                try {
                    String group = matcher.group(1);
                    String token = MemberApi.token(context);
                    try {
                        // Only one retry. A 401 drops the cached token with forget and repeats the
                        // download with a freshly fetched token. Any other status, or a failure of
                        // the second attempt, goes to the outer handler.
                        MemberApi.audioOnce(context, group, token, file);
                    } catch (MemberApi.Problem e) {
                        if (e.status != 401) {
                            throw e;
                        }
                        MemberApi.forget(context, token);
                        MemberApi.audioOnce(context, group, MemberApi.token(context), file);
                    }
                    // The result is the file object that was passed in as extra.
                    return file;
                } catch (MemberApi.Problem e2) {
                    // Every 404 becomes not_found with the localized cant_play_sample text,
                    // whether it came from a token fetch or from either download attempt. Other
                    // problems pass through unchanged.
                    if (e2.status == 404) {
                        throw new MemberApi.Problem(404, "not_found", context.getString(R.string.cant_play_sample));
                    }
                    throw e2;
                }
            default:
                // Default: target is a VoicemailScreen, arg the voicemail id and extra the body.
                // The id goes through MemberApi.id before it is joined into
                // voicemails/<id>/delete.
                VoicemailScreen voicemailScreen = (VoicemailScreen) obj3;
                voicemailScreen.getClass();
                String str2 = (String) obj2;
                MemberApi.id(str2);
                return MemberApi.post(voicemailScreen.a, "voicemails/" + str2 + "/delete", (JSONObject) obj);
        }
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public final Object execute() {
        Object obj = this.extra;
        Object obj2 = this.arg;
        Object obj3 = this.target;
        DefaultScheduler defaultScheduler = (DefaultScheduler) obj3;
        SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) defaultScheduler.eventStore;
        sQLiteEventStore.getClass();
        AutoValue_TransportContext autoValue_TransportContext = (AutoValue_TransportContext) obj2;
        Priority priority = autoValue_TransportContext.priority;
        AutoValue_EventInternal autoValue_EventInternal = (AutoValue_EventInternal) obj;
        String str = autoValue_EventInternal.transportName;
        String str2 = "TRuntime." + "SQLiteEventStore";
        if (Log.isLoggable(str2, Log.DEBUG)) {
            Log.d(str2, "Storing event with priority=" + priority + ", name=" + str + " for destination " + autoValue_TransportContext.backendName);
        }
        ((Long) sQLiteEventStore.inTransaction(new SetupCallback(sQLiteEventStore, autoValue_EventInternal, autoValue_TransportContext, 3))).longValue();
        defaultScheduler.workScheduler.schedule(autoValue_TransportContext, 1, false);
        return null;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        Object obj2 = this.arg;
        Object obj3 = this.target;
        JSONObject jSONObject = (JSONObject) obj;
        CallsScreen callsScreen = (CallsScreen) obj3;
        callsScreen.getClass();
        // Buttons are re-enabled before the outcome is checked, so the member gets the controls
        // back after a failure too.
        Iterator it = ((List) obj2).iterator();
        while (it.hasNext()) {
            ((Button) it.next()).setEnabled(true);
        }
        LinearLayout linearLayout = (LinearLayout) this.extra;
        // The result area is cleared first, so it holds only this outcome: the problem view or the
        // message banner.
        linearLayout.removeAllViews();
        if (problem != null) {
            linearLayout.addView(callsScreen.problemView(problem, null));
            Screen.reveal(linearLayout);
            return;
        }
        String str = Screen.str(jSONObject, "message");
        callsScreen.notice = str;
        linearLayout.addView(Ui.banner(callsScreen.a, str, false));
        Screen.reveal(linearLayout);
        // On success the response goes to UndoBar.offer and the undo bar is refreshed before the
        // list reloads.
        UndoBar.offer(jSONObject);
        callsScreen.undo.refresh();
        callsScreen.reload();
    }

    @Override // com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function
    public final Object apply(Object obj) {
        LogEventDropped.Reason logEventDropped$Reason = LogEventDropped.Reason.CACHE_FULL;
        Object obj2 = this.extra;
        Object obj3 = this.arg;
        Object obj4 = this.target;
        switch (this.kind) {
            case 2:
                // Case 2 turns each event row into a PersistedEvent appended to the list in arg,
                // each tied to the transport context in extra. The GmsRpc object serves as the
                // event builder, and its build() gives the EventInternal.
                Cursor cursor = (Cursor) obj;
                SQLiteEventStore sQLiteEventStore = (SQLiteEventStore) obj4;
                sQLiteEventStore.getClass();
                while (cursor.moveToNext()) {
                    long j = cursor.getLong(0);
                    // A nonzero column 7 means the payload is stored inline in column 5; otherwise
                    // it is split across event_payloads rows.
                    boolean z = cursor.getInt(7) != 0;
                    GmsRpc rpc = new GmsRpc();
                    rpc.firebaseInstallations = new HashMap();
                    String string = cursor.getString(1);
                    // A row without a transport name aborts the whole read with
                    // NullPointerException.
                    if (string == null) {
                        throw new NullPointerException("Null transportName");
                    }
                    rpc.app = string;
                    rpc.userAgentPublisher = cursor.getLong(2);
                    rpc.heartbeatInfo = cursor.getLong(3);
                    if (z) {
                        String string2 = cursor.getString(4);
                        // A missing encoding name falls back to the store's protobuf encoding, in
                        // both the inline and the chunked path.
                        Encoding encoding = string2 == null ? SQLiteEventStore.PROTOBUF_ENCODING : new Encoding(string2);
                        byte[] blob = cursor.getBlob(5);
                        rpc.rpc = new EncodedPayload(encoding, blob);
                    } else {
                        String string3 = cursor.getString(4);
                        Encoding encoding2 = string3 == null ? SQLiteEventStore.PROTOBUF_ENCODING : new Encoding(string3);
                        // Chunks are read in sequence_num order, so concatenating them rebuilds
                        // the bytes in the order case 3 split them. For example, chunks of 1000,
                        // 1000 and 500 bytes give a 2500-byte array.
                        Cursor query = sQLiteEventStore.getDb().query("event_payloads", new String[]{"bytes"}, "event_id = ?", new String[]{String.valueOf(j)}, null, null, "sequence_num");
                        byte[] bArr;
                        try {
                            ArrayList arrayList = new ArrayList();
                            int i = 0;
                            // The first pass sums the chunk lengths to size the array exactly; the
                            // second copies each chunk at the running offset i2.
                            while (query.moveToNext()) {
                                byte[] blob2 = query.getBlob(0);
                                arrayList.add(blob2);
                                i += blob2.length;
                            }
                            bArr = new byte[i];
                            int i2 = 0;
                            for (int i3 = 0; i3 < arrayList.size(); i3++) {
                                byte[] bArr2 = (byte[]) arrayList.get(i3);
                                System.arraycopy(bArr2, 0, bArr, i2, bArr2.length);
                                i2 += bArr2.length;
                            }
                        } finally {
                            // The chunk cursor is closed even when reading or copying throws.
                            query.close();
                        }
                        rpc.rpc = new EncodedPayload(encoding2, bArr);
                    }
                    // Column 6 is optional: the builder's metadata is set only when the column is
                    // not SQL NULL.
                    if (!cursor.isNull(6)) {
                        rpc.metadata = Integer.valueOf(cursor.getInt(6));
                    }
                    AutoValue_EventInternal build = rpc.build();
                    AutoValue_TransportContext autoValue_TransportContext = (AutoValue_TransportContext) obj2;
                    AutoValue_PersistedEvent autoValue_PersistedEvent = new AutoValue_PersistedEvent(j, autoValue_TransportContext, build);
                    ((List) obj3).add(autoValue_PersistedEvent);
                }
                return null;
            case 3:
                // Case 3 inserts one event, with arg as the event and extra as its transport
                // context. It returns the new events row id, or -1 when the store is full.
                SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) obj;
                SQLiteEventStore sQLiteEventStore2 = (SQLiteEventStore) obj4;
                long simpleQueryForLong = sQLiteEventStore2.getDb().compileStatement("PRAGMA page_count").simpleQueryForLong();
                // The database size is page_count times page_size; for example, 2000 pages of 4096
                // bytes is 8,192,000 bytes. At or above maxStorageSizeInBytes the event is not
                // stored, and one CACHE_FULL drop is recorded for its transport name.
                long simpleQueryForLong2 = sQLiteEventStore2.getDb().compileStatement("PRAGMA page_size").simpleQueryForLong() * simpleQueryForLong;
                AutoValue_EventStoreConfig autoValue_EventStoreConfig = sQLiteEventStore2.config;
                long j2 = autoValue_EventStoreConfig.maxStorageSizeInBytes;
                AutoValue_EventInternal autoValue_EventInternal = (AutoValue_EventInternal) obj3;
                if (simpleQueryForLong2 >= j2) {
                    sQLiteEventStore2.recordLogEventDropped(1L, logEventDropped$Reason, autoValue_EventInternal.transportName);
                    return -1L;
                }
                AutoValue_TransportContext autoValue_TransportContext2 = (AutoValue_TransportContext) obj2;
                // An existing transport context row is reused. Otherwise a new one is inserted
                // with next_request_ms 0 and, when extras are present, the extras as Base64 text.
                Long transportContextId = SQLiteEventStore.getTransportContextId(sQLiteDatabase, autoValue_TransportContext2);
                long longValue;
                if (transportContextId != null) {
                    longValue = transportContextId.longValue();
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("backend_name", autoValue_TransportContext2.backendName);
                    contentValues.put("priority", Integer.valueOf(PriorityMapping.toInt(autoValue_TransportContext2.priority)));
                    contentValues.put("next_request_ms", (Integer) 0);
                    byte[] bArr3 = autoValue_TransportContext2.extras;
                    if (bArr3 != null) {
                        contentValues.put("extras", Base64.encodeToString(bArr3, Base64.DEFAULT));
                    }
                    longValue = sQLiteDatabase.insert("transport_contexts", null, contentValues);
                }
                byte[] bArr4 = autoValue_EventInternal.encodedPayload.bytes;
                int length = bArr4.length;
                int i4 = autoValue_EventStoreConfig.maxBlobByteSizePerRow;
                // Payloads up to maxBlobByteSizePerRow bytes go inline in the events row. Larger
                // ones store an empty inline payload and are split into event_payloads rows.
                boolean z2 = length <= i4;
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("context_id", Long.valueOf(longValue));
                contentValues2.put("transport_name", autoValue_EventInternal.transportName);
                contentValues2.put("timestamp_ms", Long.valueOf(autoValue_EventInternal.eventMillis));
                contentValues2.put("uptime_ms", Long.valueOf(autoValue_EventInternal.uptimeMillis));
                contentValues2.put("payload_encoding", autoValue_EventInternal.encodedPayload.encoding.name);
                contentValues2.put("code", autoValue_EventInternal.code);
                contentValues2.put("num_attempts", (Integer) 0);
                contentValues2.put("inline", Boolean.valueOf(z2));
                contentValues2.put("payload", z2 ? bArr4 : new byte[0]);
                long insert = sQLiteDatabase.insert("events", null, contentValues2);
                if (!z2) {
                    // The chunk count rounds up. A 2500-byte payload with a 1000-byte limit gives
                    // 3 chunks, covering bytes 0-999, 1000-1999 and 2000-2499 and numbered 1 to 3;
                    // Math.min stops the last chunk at the payload's end.
                    int ceil = (int) Math.ceil((double) bArr4.length / i4);
                    for (int i5 = 1; i5 <= ceil; i5++) {
                        byte[] copyOfRange = Arrays.copyOfRange(bArr4, (i5 - 1) * i4, Math.min(i5 * i4, bArr4.length));
                        ContentValues contentValues3 = new ContentValues();
                        contentValues3.put("event_id", Long.valueOf(insert));
                        contentValues3.put("sequence_num", Integer.valueOf(i5));
                        contentValues3.put("bytes", copyOfRange);
                        sQLiteDatabase.insert("event_payloads", null, contentValues3);
                    }
                }
                // Each auto-metadata entry becomes one event_metadata row, keyed by the new event
                // id.
                for (Map.Entry entry : (java.util.Set<Map.Entry>) (java.util.Set) Collections.unmodifiableMap(autoValue_EventInternal.autoMetadata).entrySet()) {
                    ContentValues contentValues4 = new ContentValues();
                    contentValues4.put("event_id", Long.valueOf(insert));
                    contentValues4.put("name", (String) entry.getKey());
                    contentValues4.put("value", (String) entry.getValue());
                    sQLiteDatabase.insert("event_metadata", null, contentValues4);
                }
                return Long.valueOf(insert);
            default:
                // The default branch builds client metrics. Each cursor row gives a log source, a
                // reason code and a count, and the rows are grouped by source into the Map in arg.
                // extra is a Rules.Enrollment used as a builder: its number, key, portal and url
                // fields become the parts of the ClientMetrics.
                Cursor cursor2 = (Cursor) obj;
                SQLiteEventStore sQLiteEventStore3 = (SQLiteEventStore) obj4;
                sQLiteEventStore3.getClass();
                Map map = (Map) obj3;
                while (cursor2.moveToNext()) {
                    String string4 = cursor2.getString(0);
                    int i6 = cursor2.getInt(1);
                    LogEventDropped.Reason logEventDropped$Reason2 = LogEventDropped.Reason.REASON_UNKNOWN;
                    LogEventDropped.Reason logEventDropped$Reason3 = logEventDropped$Reason2;
                    // Reason codes 1 to 6 map to MESSAGE_TOO_OLD, CACHE_FULL, PAYLOAD_TOO_BIG,
                    // MAX_RETRIES_REACHED, INVALID_PAYLOD and SERVER_ERROR. Code 0 gives
                    // REASON_UNKNOWN without a log; any other code is logged and also treated as
                    // REASON_UNKNOWN.
                    if (i6 != 0) {
                        if (i6 != 1) {
                            if (i6 == 2) {
                                logEventDropped$Reason3 = logEventDropped$Reason;
                            } else if (i6 == 3) {
                                logEventDropped$Reason3 = LogEventDropped.Reason.PAYLOAD_TOO_BIG;
                            } else if (i6 != 4) {
                                if (i6 == 5) {
                                    logEventDropped$Reason3 = LogEventDropped.Reason.INVALID_PAYLOD;
                                } else if (i6 != 6) {
                                    Lang.d("SQLiteEventStore", "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN", Integer.valueOf(i6));
                                } else {
                                    logEventDropped$Reason3 = LogEventDropped.Reason.SERVER_ERROR;
                                }
                            } else {
                                logEventDropped$Reason3 = LogEventDropped.Reason.MAX_RETRIES_REACHED;
                            }
                        } else {
                            logEventDropped$Reason3 = LogEventDropped.Reason.MESSAGE_TOO_OLD;
                        }
                    }
                    long j3 = cursor2.getLong(2);
                    // The first row for a source creates its list and later rows append to it, so
                    // a source with several reasons yields one entry with several drops.
                    if (!map.containsKey(string4)) {
                        map.put(string4, new ArrayList());
                    }
                    ((List) map.get(string4)).add(new LogEventDropped(j3, logEventDropped$Reason3));
                }
                Rules.Enrollment enrollment = (Rules.Enrollment) obj2;
                // Each source's drops become one LogSourceMetrics, holding an unmodifiable view of
                // the list and added to enrollment.number.
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it.next();
                    new ArrayList();
                    String str = (String) entry2.getKey();
                    List unmodifiableList = Collections.unmodifiableList((List) entry2.getValue());
                    LogSourceMetrics logSourceMetrics = new LogSourceMetrics(str, unmodifiableList);
                    ((ArrayList) enrollment.number).add(logSourceMetrics);
                }
                long time = sQLiteEventStore3.wallClock.getTime();
                SQLiteDatabase db = sQLiteEventStore3.getDb();
                db.beginTransaction();
                TimeWindow timeWindow;
                try {
                    // The time window is built by the library lambda from the stored
                    // last_metrics_upload_ms and the wall clock time read just above. The read
                    // runs in its own transaction, which is closed even if it throws.
                    timeWindow = (TimeWindow) SQLiteEventStore.tryWithCursor(db.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1", new String[0]), new SQLiteEventStore$$ExternalSyntheticLambda9(time));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                enrollment.key = timeWindow;
                long simpleQueryForLong3 = sQLiteEventStore3.getDb().compileStatement("PRAGMA page_count").simpleQueryForLong();
                long simpleQueryForLong4 = sQLiteEventStore3.getDb().compileStatement("PRAGMA page_size").simpleQueryForLong() * simpleQueryForLong3;
                // The storage metrics pair the current database size with the default config's
                // maxStorageSizeInBytes.
                long j4 = AutoValue_EventStoreConfig.DEFAULT.maxStorageSizeInBytes;
                StorageMetrics storageMetrics = new StorageMetrics(simpleQueryForLong4, j4);
                enrollment.portal = new GlobalMetrics(storageMetrics);
                enrollment.url = (String) sQLiteEventStore3.packageName.get();
                // The ClientMetrics takes an unmodifiable view of the collected source list.
                return new ClientMetrics((TimeWindow) enrollment.key, Collections.unmodifiableList((ArrayList) enrollment.number), (GlobalMetrics) enrollment.portal, enrollment.url);
        }
    }

    @Override // com.google.android.gms.tasks.SuccessContinuation
    public final zzw then(Object obj) {
        Object obj2 = this.arg;
        String str = (String) obj2;
        Object obj3 = this.target;
        String str2 = (String) obj;
        Store store = FirebaseMessaging.getStore(((FirebaseMessaging) obj3).context);
        String subtype = ((FirebaseMessaging) obj3).getSubtype();
        String appVersionCode = ((FirebaseMessaging) obj3).metadata.getAppVersionCode();
        // The write happens under the store's lock and uses commit, so it finishes before the
        // method goes on. When encode returns null, nothing is saved.
        synchronized (store) {
            String encode = Store.Token.encode(str2, appVersionCode, System.currentTimeMillis());
            if (encode != null) {
                SharedPreferences.Editor edit = ((SharedPreferences) store.store).edit();
                edit.putString(Store.createTokenKey(subtype, str), encode);
                edit.commit();
            }
        }
        Object obj4 = this.extra;
        // onNewToken delivery happens only when there was no earlier token or the token changed,
        // and only for the default app.
        if (obj4 == null || !str2.equals(((Store.Token) obj4).token)) {
            FirebaseApp firebaseApp = ((FirebaseMessaging) obj3).firebaseApp;
            firebaseApp.checkNotDeleted();
            if ("[DEFAULT]".equals(firebaseApp.name)) {
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    firebaseApp.checkNotDeleted();
                    Log.d("FirebaseMessaging", "Invoking onNewToken for app: " + firebaseApp.name);
                }
                Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
                intent.putExtra("token", str2);
                // The NEW_TOKEN intent carries the token and is sent through a RequestDeduplicator
                // built on the messaging context.
                new RequestDeduplicator(((FirebaseMessaging) obj3).context).process(intent);
            }
        }
        return Lang.forResult(str2);
    }
}
