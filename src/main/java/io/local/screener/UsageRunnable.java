/*
 * Runs one of twelve unrelated tasks, chosen by the integer kind, on a target and an argument that
 * are cast to the types each case expects. Kind 0 posts a usage batch and then prunes Usage.queue
 * under the Usage class lock. The other kinds finish scheduler jobs, wire Firebase providers, run
 * a thread body under a priority and StrictMode policy, complete futures and tasks, and run a
 * Checker pass. They also sign out, check a portal code over HTTP, handle a timed-out code fetch
 * in MainActivity, or rebuild a layout. If the kind does not match the object types, the cast
 * throws ClassCastException.
 */
package io.local.screener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.StrictMode;
import android.os.SystemClock;
import android.widget.LinearLayout;

import androidx.concurrent.futures.AbstractResolvableFuture;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;
import com.google.firebase.components.LazySet;
import com.google.firebase.components.OptionalProvider;
import com.google.firebase.concurrent.CustomThreadFactory;
import com.google.firebase.concurrent.DelegatingScheduledFuture;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.ImageDownload;
import com.google.firebase.messaging.Store;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsageRunnable implements Runnable {
    /**
     * Selects the case in run; the constructor takes it last, after target and arg.
     */
    public final int kind;
    /**
     * The main object the case acts on: a Context, service, provider, activity, callable or
     * layout, depending on kind.
     */
    public final Object target;
    public final Object arg;

    public UsageRunnable(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                JSONArray events = (JSONArray) this.arg;
                boolean drop = false;
                try {
                    // analytics_on defaults to true when it is missing, so only an explicit false
                    // from the server turns the switch off. Turning it off also clears the queue.
                    if (!Api.appApi(context, "app-events", new JSONObject().put("platform", "android").put("app_version", Phone.versionCode(context)).put("events", events)).optBoolean("analytics_on", true)) {
                        Usage.setOn(context, false);
                    }
                    // This is reached only when the post succeeded, so a delivered batch is
                    // removed.
                    drop = true;
                } catch (Rules.HttpStatus status) {
                    int code = status.code;
                    // A 429 or any 5xx code keeps the batch for a retry. Other HTTP rejections,
                    // such as 400 or 404, drop it.
                    if (code != 429) {
                        if (code < 500) {
                            drop = true;
                        } else {
                            drop = false;
                        }
                    } else {
                        drop = false;
                    }
                } catch (Throwable ignored) {
                }
                synchronized (Usage.class) {
                    if (drop) {
                        // Removes as many entries from the front of the queue as the batch held,
                        // which matches a batch taken from the head. The isEmpty check stops early
                        // if setOn cleared the queue meanwhile. Example: a batch of 50 and a queue
                        // of 60 leave 10.
                        for (int index = 0; index < events.length() && !Usage.queue.isEmpty(); index++) {
                            Usage.queue.remove(0);
                        }
                    }
                    if (!Usage.queue.isEmpty()) {
                        // Restarts the three-minute age clock, so leftover events wait a full
                        // period before they qualify by age again.
                        Usage.firstQueuedAt = SystemClock.elapsedRealtime();
                    }
                    // Cleared last and under the lock, so no new send starts before the queue is
                    // settled.
                    Usage.sending = false;
                }
                return;
            // Reports the job as finished and asks for no reschedule.
            case 1:
                ((JobInfoSchedulerService) this.target).jobFinished((JobParameters) this.arg, false);
                return;
            case 2:
                OptionalProvider optionalProvider = (OptionalProvider) this.target;
                Provider provider = (Provider) this.arg;
                // Throws if a delegate is already set, so a provider can be supplied only once.
                if (optionalProvider.delegate != OptionalProvider.EMPTY_PROVIDER) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                FirebaseCommonRegistrar$$ExternalSyntheticLambda0 handler;
                // The handler is taken out and the delegate put in under the provider's own lock,
                // so both change together.
                synchronized (optionalProvider) {
                    handler = optionalProvider.handler;
                    optionalProvider.handler = null;
                    optionalProvider.delegate = provider;
                }
                // Only null-checks the taken handler, throwing NullPointerException if none was
                // held; nothing else is done with it.
                handler.getClass();
                return;
            case 3:
                LazySet lazySet = (LazySet) this.target;
                Provider addedProvider = (Provider) this.arg;
                synchronized (lazySet) {
                    // Before the set exists, the provider is kept for later. Afterwards, its value
                    // is fetched at once and added to the set.
                    if (lazySet.actualSet == null) {
                        lazySet.providers.add(addedProvider);
                    } else {
                        lazySet.actualSet.add(addedProvider.get());
                    }
                }
                return;
            case 4:
                CustomThreadFactory customThreadFactory = (CustomThreadFactory) this.target;
                // Priority and policy are applied to the running thread before the wrapped
                // Runnable runs, so it runs under both.
                android.os.Process.setThreadPriority(customThreadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = customThreadFactory.policy;
                // A null policy leaves the thread's current StrictMode policy in place.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                ((Runnable) this.arg).run();
                return;
            case 5:
                Callable callable = (Callable) this.target;
                Store store = (Store) this.arg;
                try {
                    Object result = callable.call();
                    DelegatingScheduledFuture delegatingScheduledFuture = (DelegatingScheduledFuture) store.store;
                    delegatingScheduledFuture.getClass();
                    // A null result is stored as the NULL sentinel, because a null value slot
                    // means not yet complete to the compare-and-set below.
                    Object value = result == null ? AbstractResolvableFuture.NULL : result;
                    // Succeeds only if nothing has completed the future yet. Listeners are
                    // completed only on success; a lost race keeps the earlier outcome.
                    if (AbstractResolvableFuture.ATOMIC_HELPER.casValue(delegatingScheduledFuture, null, value)) {
                        AbstractResolvableFuture.complete(delegatingScheduledFuture);
                        return;
                    }
                    return;
                } catch (Exception e) {
                    // An exception from the callable is recorded on the store instead of a value.
                    store.setException(e);
                    return;
                }
            case 6:
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.arg;
                ImageDownload imageDownload = (ImageDownload) this.target;
                imageDownload.getClass();
                try {
                    // The download blocks this thread, and its result completes the task.
                    taskCompletionSource.setResult(imageDownload.blockingDownload());
                    return;
                } catch (Exception e) {
                    // A download failure is passed to the task as its exception.
                    taskCompletionSource.zza.zza(e);
                    return;
                }
            case 7:
                JobParameters jobParameters = (JobParameters) this.arg;
                Checker checker = (Checker) this.target;
                checker.getClass();
                boolean reschedule = false;
                try {
                    Context applicationContext = checker.getApplicationContext();
                    // Holding Checker.CHECKING keeps two passes entering here from running
                    // checkOnce at the same time.
                    synchronized (Checker.CHECKING) {
                        Checker.checkOnce(applicationContext);
                    }
                } catch (Throwable error) {
                    // A failure asks for a reschedule unless the job id is 1. For example, a
                    // failing job with id 2 is retried, while id 1 is not.
                    reschedule = jobParameters.getJobId() != 1;
                    Reporter.caught(checker, error);
                }
                // Reports completion whether or not the pass failed, after any error has been
                // passed to Reporter.
                checker.jobFinished(jobParameters, reschedule);
                return;
            case 8:
                Context signOutContext = (Context) this.target;
                String token = (String) this.arg;
                // With a null or empty token no request is made, and a failed sign-out is ignored.
                if (token != null && !token.isEmpty()) {
                    try {
                        MemberApi.send(signOutContext, "POST", "sign-out", new JSONObject(), token, null);
                        return;
                    } catch (MemberApi.Problem ignored) {
                        return;
                    }
                }
                return;
            case 9:
                Rules.Enrollment enrollment = (Rules.Enrollment) this.arg;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.getClass();
                HttpURLConnection httpURLConnection = null;
                Api.LinkReply linkReply;
                try {
                    try {
                        // Redirects are not followed, so a 3xx comes back as its own code with no
                        // body.
                        httpURLConnection = (HttpURLConnection) new URL(Rules.PORTAL + "/app/code/check").openConnection();
                        httpURLConnection.setInstanceFollowRedirects(false);
                        httpURLConnection.setRequestMethod("POST");
                        // Bounds the wait at 8 seconds to connect and 15 seconds to read.
                        httpURLConnection.setConnectTimeout(8000);
                        httpURLConnection.setReadTimeout(15000);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setRequestProperty("Content-Type", "application/json");
                        httpURLConnection.setRequestProperty("x-nexus-key", (String) enrollment.key);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            outputStream.write(new JSONObject().put("url", enrollment.url).put("number", enrollment.number).toString().getBytes(StandardCharsets.UTF_8));
                        } catch (Throwable writeError) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable closeError) {
                                    writeError.addSuppressed(closeError);
                                }
                            }
                            throw writeError;
                        }
                        outputStream.close();
                        int responseCode = httpURLConnection.getResponseCode();
                        // Only a 200 has its body read through Api.readCapped and parsed as JSON;
                        // any other code gives a null body.
                        linkReply = responseCode != 200 ? new Api.LinkReply(responseCode, null) : new Api.LinkReply(responseCode, new JSONObject(Api.readCapped(httpURLConnection)));
                    } catch (Exception failed) {
                        // Any exception, such as a timeout or a body that is not JSON, becomes
                        // code 0 with no body.
                        linkReply = new Api.LinkReply(0, null);
                    }
                } finally {
                    // The connection is released on every path out of the try.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // The enrollment and reply are posted to the UI thread through ReportRunnable kind
                // 7.
                mainActivity.runOnUiThread(new ReportRunnable(mainActivity, enrollment, linkReply, 7));
                return;
            case 10:
                MainActivity activity = (MainActivity) this.target;
                AlertDialog alertDialog = (AlertDialog) this.arg;
                // Ignores a stale timeout: nothing happens if the activity is gone, codes are no
                // longer being fetched, a link token has arrived, or a different dialog has
                // replaced this one.
                if (activity.isDestroyed() || !activity.gettingCodes || activity.linkToken != null || activity.dialog != alertDialog) {
                    return;
                }
                activity.gettingCodes = false;
                Dialog dialog = activity.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                activity.dialog = null;
                // When forwarding is already set, the flow goes on without any message.
                if (Lang.forwarding(activity) != null) {
                    activity.show();
                    activity.goOn();
                    return;
                } else {
                    activity.show();
                    boolean keyReplaced = activity.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).getBoolean("keyReplaced", false);
                    // 1: key was replaced, 2: no portal code, 0: the fetch just failed
                    int reason = !Lang.portal(activity).isEmpty() ? 0 : 2;
                    // A replaced key wins over the portal check. Example: keyReplaced true gives 1
                    // even with a portal code, no portal code gives 2, and a portal code with no
                    // replacement gives 0.
                    reason = keyReplaced ? 1 : reason;
                    // Reasons 1 and 2 end the walk and show a message with only OK. Reason 0
                    // offers Try again or Not now.
                    if (reason != 0) {
                        Lang.endWalk(activity);
                        activity.showDialog(new AlertDialog.Builder(activity).setMessage(reason == 1 ? R.string.no_codes_reconnect : R.string.no_codes_old_code).setPositiveButton(R.string.ok, null));
                        return;
                    } else {
                        activity.showDialog(new AlertDialog.Builder(activity).setMessage(R.string.codes_failed).setPositiveButton(R.string.try_again, new DialogClickListener(activity, 17)).setNegativeButton(R.string.not_now, new DialogClickListener(activity, 18)));
                        return;
                    }
                }
            // Any kind outside 0 to 10 empties the layout and then passes it to the consumer to
            // refill.
            default:
                LinearLayout linearLayout = (LinearLayout) this.target;
                linearLayout.removeAllViews();
                ((Consumer) this.arg).accept(linearLayout);
                return;
        }
    }
}
