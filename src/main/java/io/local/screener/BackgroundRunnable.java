/*
 * Runs one of two background jobs chosen by kind. One POSTs a next value to the portal, checks the
 * returned ticket and passes the reply to the UI thread. The other makes one upload attempt for a
 * transport context, which either logs and updates state or reschedules. Both constructors fill
 * the same five fields with different types, and run casts them back by kind, so what a field
 * holds depends on which constructor built the object.
 */
package io.local.screener;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.datatransport.runtime.AutoValue_TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.messaging.GmsRpc$$ExternalSyntheticLambda0;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// kind 0 requests a portal ticket; kind 1 runs an upload attempt for a transport context.
public final class BackgroundRunnable implements Runnable {
    /**
     * 0 for the ticket form and 1 for the upload form; run treats every value other than 0 as the
     * upload form.
     */
    public final int kind;
    /**
     * Holds the MainActivity in the ticket form and the Uploader in the upload form.
     */
    public final Object target;
    /**
     * Holds an Android Context in the ticket form and the transport context in the upload form.
     */
    public final Object context;
    public final int index;
    /**
     * Holds the next string in the ticket form and the completion runnable in the upload form.
     */
    public final Object extra;

    /**
     * Upload form: runnable is always run when the attempt ends, even if
     * it fails.
     */
    public BackgroundRunnable(Uploader uploader, AutoValue_TransportContext transportContext, int attempt, Runnable runnable) {
        this.kind = 1;
        this.target = uploader;
        this.index = attempt;
        this.extra = runnable;
        this.context = transportContext;
    }

    /**
     * Ticket form: next is sent as "next", and index is passed back with the reply on the UI thread.
     */
    public BackgroundRunnable(MainActivity owner, Context context, String next, int index) {
        this.kind = 0;
        this.target = owner;
        this.context = context;
        this.extra = next;
        this.index = index;
    }

    @Override
    public final void run() {
        Object contextObj = this.context;
        Object extraObj = this.extra;
        int i = this.index;
        switch (this.kind) {
            case 0: {
                Context context = (Context) contextObj;
                String str = (String) extraObj;
                MainActivity mainActivity = (MainActivity) this.target;
                Api.LinkReply linkReply;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(Rules.PORTAL + "/app/ticket").openConnection();
                    // Redirects are not followed, so a 3xx reply is not 200 and becomes a failure
                    // reply carrying that code.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    // These timeouts of 8 s to connect and 15 s to read bound how long this worker
                    // thread can block before the catch turns the stall into a status-0 reply.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("x-nexus-key", Lang.key(context));
                    String body = new JSONObject().put("next", str).put("play", false).toString();
                    try (OutputStream outputStream = connection.getOutputStream()) {
                        outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int responseCode = connection.getResponseCode();
                    if (responseCode != 200) {
                        linkReply = new Api.LinkReply(responseCode, null);
                    } else {
                        // If the ticket field is missing, optString yields a value that fails the
                        // pattern on the next line.
                        String ticket = new JSONObject(Api.readCapped(connection)).optString("ticket");
                        // A 200 reply whose ticket is not 32 to 64 letters, digits, underscores or
                        // hyphens is reported as status 0, not 200. For example, a 20-character
                        // ticket gives LinkReply(0, null).
                        linkReply = ticket.matches("[A-Za-z0-9_-]{32,64}") ? new Api.LinkReply(200, ticket) : new Api.LinkReply(0, null);
                    }
                } catch (Exception e) {
                    // Malformed JSON, I/O errors and every other exception also give status 0. The
                    // caller sees 0 for a transport or format failure and the HTTP code for any
                    // other non-200 reply.
                    linkReply = new Api.LinkReply(0, null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // The reply is built on this worker thread but handed to the activity only through
                // runOnUiThread.
                mainActivity.runOnUiThread(new LinkReplyHandler(mainActivity, i, linkReply));
                return;
            }
            default: {
                AutoValue_TransportContext transportContext = (AutoValue_TransportContext) contextObj;
                Runnable runnable = (Runnable) extraObj;
                Uploader uploader = (Uploader) this.target;
                SynchronizationGuard synchronizationGuard = uploader.guard;
                try {
                    EventStore eventStore = uploader.eventStore;
                    // A critical section runs over the event store before the network is checked.
                    // If the guard cannot synchronize, the SynchronizationException skips the rest
                    // of the attempt.
                    GmsRpc$$ExternalSyntheticLambda0 eventStoreSection = new GmsRpc$$ExternalSyntheticLambda0(2, eventStore);
                    ((SQLiteEventStore) synchronizationGuard).runCriticalSection(eventStoreSection);
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploader.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // With no active network, or one that is not connected, the attempt is
                    // rescheduled inside a critical section instead of being uploaded.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                        RescheduleTask criticalSection = new RescheduleTask(uploader, transportContext, i);
                        ((SQLiteEventStore) synchronizationGuard).runCriticalSection(criticalSection);
                    } else {
                        uploader.logAndUpdateState(transportContext, i);
                    }
                } catch (SynchronizationException e) {
                    JobInfoScheduler jobInfoScheduler = uploader.workScheduler;
                    // When synchronization fails, the same transport context is scheduled again
                    // with the attempt number plus one, so attempt 2 retries as 3.
                    int nextAttempt = i + 1;
                    jobInfoScheduler.schedule(transportContext, nextAttempt, false);
                } finally {
                    runnable.run();
                }
                return;
            }
        }
    }
}
