/*
 * Handles the SPAM and UNDO broadcasts from call notifications: on its own thread it posts
 * calls/correct or calls/undo through MemberApi.call and rewrites the same notification, under the
 * same id, with the reply's message. A spam correction whose undo deadline is still ahead gets an
 * Undo action, which fires this receiver again with UNDO and the same extras. goAsync keeps the
 * broadcast alive until the thread calls finish.
 */
package io.local.screener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class NotifyAction extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        final String act = intent.getAction();
        // Any other action returns before any setup or network work.
        if (!"io.local.screener.SPAM".equals(act) && !"io.local.screener.UNDO".equals(act)) return;
        Reporter.install(app);
        // id serves both as the notification id and as the PendingIntent request code, so each
        // update replaces one notification.
        final int id = intent.getIntExtra("id", 0);
        // Any tab other than "voicemail", including a missing extra, becomes "calls".
        final String tab = "voicemail".equals(intent.getStringExtra("tab")) ? "voicemail" : "calls";
        final String call = Rules.callId(intent.getStringExtra("call_id"));
        final String mail = Rules.voicemailId(intent.getStringExtra("voicemail_id"));
        // The receiver stays alive while the request runs on its own thread.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                if ("io.local.screener.SPAM".equals(act)) {
                    spam(app, id, tab, call, mail);
                    return;
                }
                Context l = Lang.wrap(app); // the user's language
                Reporter.crumb(app, "notification_undo");
                String line;
                try {
                    JSONObject reply = MemberApi.call(l, "POST", "calls/undo", new JSONObject());
                    line = Screen.str(reply, "message");
                    // Runs only when the undo succeeded, clearing the in-app undo offer as well.
                    UndoBar.until = 0; // the undo offer is used up.
                    UndoBar.who = "";
                } catch (MemberApi.Problem e) {
                    line = e.getMessage();
                }
                // Shown for a minute.
                show(app, id, tab, call, mail, line, System.currentTimeMillis() + 60_000L, false);
            } catch (Throwable t) {
                // Catching Throwable reports any error, including unchecked ones, instead of
                // letting the thread die.
                Reporter.caught(app, t);
            } finally {
                pending.finish();
            }
        }, "notify-action").start();
    }

    public static void spam(Context app, int id, String tab, String call, String mail) {
        Context l = Lang.wrap(app);
        JSONObject body = Rules.spamBody(call, mail);
        // spamBody returns null when neither id is usable.
        if (body == null) return; // nothing identified: no request rather than a wrong one
        Reporter.crumb(app, "notification_spam");
        // A progress line with until 0, so it has no timeout, shown while the request runs.
        show(app, id, tab, call, mail, l.getString(R.string.notify_marking), 0, false);
        try {
            JSONObject reply = MemberApi.call(l, "POST", "calls/correct", body);
            UndoBar.offer(reply);
            JSONObject u = reply.optJSONObject("undo");
            // The deadline arrives in seconds and is converted to milliseconds; a missing undo
            // object or field gives 0, which means no timeout and no Undo button.
            long until = u == null ? 0 : u.optLong("until") * 1000L;
            // The Undo button appears only while the deadline is still in the future.
            show(app, id, tab, call, mail, Screen.str(reply, "message"), until, until > System.currentTimeMillis());
        } catch (MemberApi.Problem e) {
            show(app, id, tab, call, mail, e.getMessage(), 0, false);
        }
    }

    // The tab and ids travel too, so a tap opens the matching entry.
    public static void show(Context app, int id, String tab, String call, String mail, String line, long until, boolean undoable) {
        // A null or empty line falls back to the generic failure text.
        if (line == null || line.isEmpty()) line = Lang.wrap(app).getString(R.string.api_failed);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Called on every show; creating a channel whose id already exists only updates its name.
        nm.createNotificationChannel(new NotificationChannel("calls", Lang.wrap(app).getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(app, id, Checker.opener(app, tab, call, mail, false), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Checker.builder(app, "Nexus", line)
                .setContentIntent(open)
                .setOnlyAlertOnce(true); // updates replace the line without a fresh alert
        // The notification removes itself at the deadline; an until of 0 or one already past
        // leaves it in place.
        if (until > System.currentTimeMillis()) b.setTimeoutAfter(until - System.currentTimeMillis());
        if (undoable) {
            Intent u = new Intent(app, NotifyAction.class)
                    .setAction("io.local.screener.UNDO")
                    .putExtra("id", id)
                    .putExtra("tab", tab)
                    .putExtra("call_id", call)
                    .putExtra("voicemail_id", mail);
            Notification.Action.Builder a = new Notification.Action.Builder(
                    null, Lang.wrap(app).getString(R.string.undo), PendingIntent.getBroadcast(app, id, u, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // On Android 12 and later, the Undo action can run only after the device is unlocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) a.setAuthenticationRequired(true);
            b.addAction(a.build());
        }
        nm.notify(id, b.build());
    }
}
