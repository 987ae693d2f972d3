// Stand-in for the transport library's SQLiteEventStore and its Function: only the members this app's files use.
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;

/**
 * Every method body here is empty or returns null, while the library's store reads and writes a
 * SQLite database.
 */
public class SQLiteEventStore implements SynchronizationGuard, EventStore {
    public static final Encoding PROTOBUF_ENCODING = new Encoding("proto");

    public AutoValue_EventStoreConfig config;
    public Clock wallClock;
    public Provider packageName;

    public SQLiteDatabase getDb() {
        return null;
    }

    public ArrayList loadEvents(SQLiteDatabase db, AutoValue_TransportContext context, int limit) {
        return null;
    }

    public static String toIdList(Iterable events) {
        return null;
    }

    public void recordLogEventDropped(long count, LogEventDropped.Reason reason, String logSource) {
    }

    /**
     * Never runs the function, unlike the library, which applies it inside a database transaction.
     */
    public Object inTransaction(Function function) {
        return null;
    }

    public Object runCriticalSection(SynchronizationGuard.CriticalSection section) {
        return null;
    }

    public static Long getTransportContextId(SQLiteDatabase db, AutoValue_TransportContext context) {
        return null;
    }

    public static Object tryWithCursor(Cursor cursor, SQLiteEventStore$$ExternalSyntheticLambda9 function) {
        return null;
    }

    public interface Function {
        Object apply(Object input);
    }
}
