/*
 * Completes the fetch of one call or voicemail and opens it on its screen. When markSpam is set
 * and the item allows it, it first posts a spam mark and lets that request's completion open the
 * item. The second constructor instead fills owner with a Context and idOrIntent with an Intent
 * for then(), where markSpam is used as the wait flag.
 */
package io.local.screener;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar$$ExternalSyntheticLambda0;
import com.google.firebase.messaging.EnhancedIntentService$$ExternalSyntheticLambda0;
import com.google.firebase.messaging.RequestDeduplicator;

import org.json.JSONObject;

/**
 * Finishes fetching one call (case 0) or one voicemail (other cases) and opens it. When markSpam is
 * set, it is marked as spam first.
 */
public final class NotificationOpenDone implements Continuation, MemberApi.Done {
    public final int kind;
    public final Object owner;
    public final boolean markSpam;
    public final Object idOrIntent;

    public NotificationOpenDone(Screen screen, boolean markSpam, String id, int kind) {
        this.kind = kind;
        this.owner = screen;
        this.markSpam = markSpam;
        this.idOrIntent = id;
    }

    public NotificationOpenDone(Context context, Intent intent, boolean wait) {
        this.kind = 1;
        this.owner = context;
        this.idOrIntent = intent;
        this.markSpam = wait;
    }

    @Override // io.local.screener.MemberApi.Done
    public final void done(Object obj, MemberApi.Problem problem) {
        JSONObject spamBody;
        switch (this.kind) {
            case 0: {
                CallsScreen callsScreen = (CallsScreen) this.owner;
                MainActivity mainActivity = callsScreen.activity;
                if (problem != null) {
                    // A not_found problem ends silently with nothing opened; any other problem
                    // becomes a toast.
                    if ("not_found".equals(problem.code)) {
                        return;
                    }
                    mainActivity.toast(problem.getMessage());
                    return;
                }
                JSONObject call = ((JSONObject) obj).optJSONObject("call");
                if (call == null) {
                    return;
                }
                // A caller saved in the contacts is never marked, as on the call page.
                boolean known = !Phone.contactName(mainActivity, Screen.str(call, "number")).isEmpty();
                if (this.markSpam && call.optBoolean("can_mark_spam") && !known) {
                    // The call id goes in the first argument of Rules.spamBody and an empty string
                    // in the second; the voicemail path swaps them.
                    spamBody = Rules.spamBody((String) this.idOrIntent, "");
                } else {
                    spamBody = null;
                }
                if (spamBody == null) {
                    callsScreen.openCall(call, null);
                    return;
                }
                // The task, a CallUpdateTask of kind 0, posts the spam body to calls/correct; the
                // completion, of kind 3, keeps the call and reopens it with the answer's message
                // or the problem's.
                MemberApi.run(mainActivity, new CallUpdateTask(callsScreen, spamBody, 0), new CallUpdateTask(callsScreen, call, 3));
                return;
            }
            default: {
                VoicemailScreen voicemailScreen = (VoicemailScreen) this.owner;
                MainActivity mainActivity = voicemailScreen.activity;
                if (problem != null) {
                    if ("not_found".equals(problem.code)) {
                        return;
                    }
                    mainActivity.toast(problem.getMessage());
                    return;
                }
                JSONObject voicemail = ((JSONObject) obj).optJSONObject("voicemail");
                if (voicemail == null) {
                    return;
                }
                boolean known = !Phone.contactName(mainActivity, Screen.str(voicemail, "number")).isEmpty();
                if (this.markSpam && voicemail.optBoolean("can_mark_spam") && !known) {
                    spamBody = Rules.spamBody("", (String) this.idOrIntent);
                } else {
                    spamBody = null;
                }
                if (spamBody == null) {
                    voicemailScreen.openVoicemail(voicemail, null);
                    return;
                }
                // Both CorrectCall objects are built on the same screen, one with the spam body
                // and one with the voicemail.
                MemberApi.run(mainActivity, new CorrectCall(voicemailScreen, spamBody), new CorrectCall(voicemailScreen, voicemail));
                return;
            }
        }
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        // Only a result equal to 402 swaps the task; any other result returns the task passed in,
        // unchanged.
        if (((Integer) task.getResult()).intValue() == 402) {
            // The replacement task comes from binding to the messaging service with the stored
            // Context, Intent and flag.
            task = RequestDeduplicator.bindToMessagingService((Context) this.owner, (Intent) this.idOrIntent, this.markSpam).continueWith(new EnhancedIntentService$$ExternalSyntheticLambda0(), new FirebaseCommonRegistrar$$ExternalSyntheticLambda0(15));
        }
        return task;
    }
}
