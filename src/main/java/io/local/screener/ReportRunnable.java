/*
 * A single Runnable whose work is picked by kind, with three untyped slots that each case casts to
 * its own types. Case 0 and the default case run on a worker thread and report failures; cases 2,
 * 4 and 6 do network or polling work and pass their results to the UI through runOnUiThread. Cases
 * 3, 5 and 7 build dialogs on the activity, so they are meant to run on the UI thread. Case 1 runs
 * an intent on the messaging service and then completes a task. A caller must pair each kind with
 * the slot types its case expects, or run fails with a ClassCastException.
 */
package io.local.screener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

import org.json.JSONObject;

public final class ReportRunnable implements Runnable {
    /**
     * The meaning of each slot depends on kind; for example, first is a Context in cases 0, 4 and
     * 6 but a MainActivity in cases 2, 3, 5 and 7.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * The string goes into third and the object into second, the reverse of the parameter order,
     * which matches how cases 2, 3 and 5 read them.
     */
    public ReportRunnable(MainActivity mainActivity, String string, Object object, int kind) {
        this.kind = kind;
        this.first = mainActivity;
        this.third = string;
        this.second = object;
    }

    public ReportRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind 4, with the context first and the activity second, as case 4 casts them.
     */
    public ReportRunnable(MainActivity activity, Context context, AlertDialog dialog) {
        this.kind = 4;
        this.second = activity;
        this.first = context;
        this.third = dialog;
    }

    /**
     * Fixes kind 6; case 6 reads the token from third and the context from first.
     */
    public ReportRunnable(MainActivity activity, String token, Context context) {
        this.kind = 6;
        this.third = token;
        this.second = activity;
        this.first = context;
    }

    @Override
    public final void run() {
        // Stays null unless case 3 or 7 gets a successful reply that connectQuestion turns into
        // text; null then means a problem is reported instead of a connect dialog.
        String question = null;
        boolean ok;
        switch (kind) {
            case 0: {
                Context context = (Context) this.first;
                Throwable error = (Throwable) this.second;
                String screen = (String) this.third;
                try {
                    // go is false, so the report is only stored and not sent; any failure while
                    // reporting is swallowed so it cannot disturb the caller.
                    Reporter.queue(context, Reporter.build(error, screen, true), "screening", null, false);
                } catch (Throwable ignored) {
                }
                return;
            }
            case 1: {
                Intent intent = (Intent) this.second;
                TaskCompletionSource source = (TaskCompletionSource) this.third;
                EnhancedIntentService service = (EnhancedIntentService) this.first;
                // Throws a NullPointerException right away when no service was given.
                service.getClass();
                try {
                    service.handleIntent(intent);
                } finally {
                    // The task is completed even when handleIntent throws, so whoever waits on it
                    // is never left pending.
                    source.setResult(null);
                }

                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.first;
                TextView view = (TextView) this.second;
                Checker.reportAndAlert(activity.getApplicationContext());
                boolean healthy = false;

                try {
                    // Any failure, including a timeout or a reply that is not JSON, leaves healthy
                    // false.
                    JSONObject health = new JSONObject(Api.send(activity, "GET", "op=health", 8000, 15000));
                    healthy = health.optBoolean("ok");
                } catch (Exception ignored) {
                }

                String fingerprint = activity.fingerprint();
                String shownFingerprint = (String) this.third;
                boolean changed;
                // third holds the fingerprint shown when this runnable was made, so changed
                // reports whether it has moved since then.
                if (!shownFingerprint.equals(fingerprint)) {
                    changed = true;
                } else {
                    changed = false;
                }

                boolean tabsOn = activity.tabsOn;
                boolean connected = Lang.connected(activity);
                boolean hasPortal;
                if (!Lang.portal(activity).isEmpty()) {
                    hasPortal = true;
                } else {
                    hasPortal = false;
                }

                boolean keyReplaced;
                if (activity.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).getBoolean("keyReplaced", false)) {
                    keyReplaced = true;
                } else {
                    keyReplaced = false;
                }

                boolean ended;
                if (activity.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).getBoolean("ended", false)) {
                    ended = true;
                } else {
                    ended = false;
                }

                // Tabs belong on only while connected, with a portal, with the key not replaced
                // and the session not ended.
                boolean tabsWanted = connected && hasPortal && !keyReplaced && !ended;

                // The last argument is true when the tab state disagrees with what the conditions
                // call for; for example, tabsOn true with "ended" set gives tabsWanted false and a
                // mismatch of true.
                activity.runOnUiThread(new HealthStatusUpdate(activity, view, healthy, changed, tabsOn != tabsWanted));
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.first;
                String linkToken = (String) this.third;
                Api.LinkReply reply = (Api.LinkReply) this.second;

                // A reply is dropped when the activity is gone or a newer link attempt has
                // replaced linkToken, so a slow reply cannot act on a later attempt.
                if (!activity.isDestroyed() && linkToken.equals(activity.linkToken)) {
                    if (reply.status == 200) {
                        question = activity.connectQuestion(((JSONObject) reply.body).optString("phone"));
                    }

                    // Any status other than 200, or a phone that connectQuestion rejects, goes to
                    // linkProblem with the full reply.
                    if (question == null) {
                        activity.linkProblem(linkToken, reply);
                    } else {
                        activity.showDialog(new AlertDialog.Builder(activity).setMessage((CharSequence) question).setPositiveButton(R.string.connect, new ConnectDialogClick(activity, linkToken, 0)).setNegativeButton(R.string.cancel, new DialogClickListener(activity, 13)));
                    }

                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.second;
                Context context = (Context) this.first;
                AlertDialog dialog = (AlertDialog) this.third;
                // Thirty seconds from now on the monotonic clock, so a change to the wall clock
                // cannot stretch or cut the wait.
                long deadline = SystemClock.elapsedRealtime() + 30000L;

                // Polls for forwarding codes every three seconds for up to thirty seconds.
                while (activity.gettingCodes && activity.linkToken == null && Lang.forwarding(context) == null && !context.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE).getBoolean("keyReplaced", false) && !Lang.portal(context).isEmpty() && SystemClock.elapsedRealtime() < deadline) {
                    // A pass needs no link token, no forwarding yet, keyReplaced unset, a
                    // portal and time left.
                    Checker.reportAndAlert(context);
                    // Forwarding has arrived, so the loop condition now fails and the loop ends
                    // without another three-second sleep.
                    if (Lang.forwarding(context) != null) {
                        continue;
                    }

                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException interrupted) {
                        // An interrupt ends the polling early, but the dialog is still handed back
                        // to the UI below.
                        break;
                    }
                }

                // Runs after every way out of the loop, whether forwarding arrived, time ran out
                // or a condition changed.
                activity.runOnUiThread(new UsageRunnable(activity, dialog, 10));
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) this.first;
                String linkToken = (String) this.third;
                AlertDialog dialog = (AlertDialog) this.second;
                // Acts only when this token is still current and its dialog is still the one
                // shown, so a dismissed or replaced dialog is left alone.
                if (!activity.isDestroyed() && linkToken.equals(activity.linkToken) && activity.dialog == dialog) {
                    // Clearing the token makes any late reply for this attempt fail the token
                    // check in case 3.
                    activity.linkToken = null;
                    activity.showDialog(new AlertDialog.Builder(activity).setMessage(R.string.cant_reach).setPositiveButton(R.string.try_again, new ConnectDialogClick(activity, linkToken, 1)).setNegativeButton(R.string.cancel, new DialogClickListener(activity, 19)));
                }

                return;
            }
            case 6: {
                MainActivity activity = (MainActivity) this.second;
                activity.getClass();
                String linkToken = (String) this.third;
                // A blocking network call, so this case must not run on the UI thread.
                Api.LinkReply reply = Api.connectLink("use", linkToken);
                Context context = (Context) this.first;
                ok = false;
                if (reply.status == 200) {
                    Rules.Enrollment enrollment = MainActivity.decode(((JSONObject) reply.body).optString("code"));
                    if (enrollment != null) {
                        try {
                            // A save that throws leaves ok false, so none of the forwarding, test
                            // or portal data below is stored.
                            Lang.save(context, enrollment);
                            ok = true;
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (ok && ((JSONObject) reply.body).has("forwarding")) {
                    Lang.saveForwarding(context, ((JSONObject) reply.body).optJSONObject("forwarding"));
                }

                if (ok && ((JSONObject) reply.body).has("forwardingPassed")) {
                    boolean passed = ((JSONObject) reply.body).optBoolean("forwardingPassed");
                    // Stored under "testPassed", whatever the reply calls the field.
                    Lang.p(context).edit().putBoolean("testPassed", passed).apply();
                }

                if (ok) {
                    Lang.savePortalNotes(context, (JSONObject) reply.body);
                }

                // Hands ok and the raw reply to the UI, where a failed use can still be explained
                // from reply.
                activity.runOnUiThread(new PermissionOrLinkRunnable(activity, linkToken, ok, reply));
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) this.first;
                Rules.Enrollment enrollment = (Rules.Enrollment) this.second;
                Api.LinkReply reply = (Api.LinkReply) this.third;
                // A reply counts only while the activity lives and this same enrollment is still
                // the pasted one.
                if (!activity.isDestroyed() && activity.pasted == enrollment) {
                    // 1 accepted, 2 rejected, 3 too many tries, 4 not reachable
                    int outcome;
                    // For example, 404 gives 2, 429 gives 3, 503 or a status of 0 (no response)
                    // gives 4.
                    if (reply.status == 200) {
                        outcome = 1;
                    } else if (reply.status == 429) {
                        outcome = 3;
                    } else {
                        int status = reply.status;
                        if (status != 0 && status < 500) {
                            outcome = 2;
                        } else {
                            outcome = 4;
                        }
                    }

                    // A 200 without "ok" true, or without a phone that connectQuestion accepts,
                    // leaves question null.
                    if (outcome == 1 && ((JSONObject) reply.body) != null && ((JSONObject) reply.body).optBoolean("ok")) {
                        question = activity.connectQuestion(((JSONObject) reply.body).optString("phone"));
                    }

                    if (question != null) {
                        activity.showDialog(new AlertDialog.Builder(activity).setMessage((CharSequence) question).setPositiveButton(R.string.connect, new EnrollmentDialogClick(activity, enrollment, 0)).setNegativeButton(R.string.cancel, new DialogClickListener(activity, 20)));
                    } else {
                        // Clearing pasted makes any later reply for this enrollment fail the check
                        // above.
                        activity.pasted = null;
                        if (outcome == 2) {
                            activity.message(activity.getString(R.string.code_wrong));
                        } else if (outcome == 3) {
                            activity.message(activity.getString(R.string.code_too_many));
                        } else {
                            // Reached for outcome 4 and also for outcome 1 when no question came
                            // out, so both offer a retry.
                            activity.showDialog(new AlertDialog.Builder(activity).setMessage(R.string.code_unchecked).setPositiveButton(R.string.try_again, new EnrollmentDialogClick(activity, enrollment, 1)).setNegativeButton(R.string.cancel, new DialogClickListener(activity, 21)));
                        }
                    }
                }

                return;
            }
            default: {
                MemberApi.Task task = (MemberApi.Task) this.first;
                Activity activity = (Activity) this.second;
                MemberApi.Done done = (MemberApi.Done) this.third;
                Object result = null;
                MemberApi.Problem problem = null;

                try {
                    // The task runs on this thread; the result and any problem are handed to the
                    // UI below.
                    Object value = task.run();
                    result = value;
                } catch (MemberApi.Problem known) {
                    // A problem the task raises on purpose is passed on as it is and is not sent
                    // as an error report.
                    problem = known;
                } catch (Exception e) {
                    // Any other exception is turned into a problem for the UI and also reported,
                    // unless Reporter.caught skips it (IOException, or an HTTP status it does not
                    // report).
                    problem = MemberApi.failed(activity, e);
                    Reporter.caught(activity, e);
                }

                if (problem != null) {
                    // Records that an error was shown, tagged with the current screen and the
                    // problem's code.
                    Usage.add(activity, Usage.event("error_shown", Reporter.where, "code", problem.code));
                }

                // The lambda needs effectively final copies of result and problem.
                Object v = result;
                MemberApi.Problem p = problem;
                // The callback is skipped when the activity has gone away, so done never touches a
                // dead screen.
                activity.runOnUiThread(() -> { if (!activity.isDestroyed() && !activity.isFinishing()) done.done(v, p); });
            }
        }
    }
}
