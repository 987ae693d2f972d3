/*
 * Polls the server for recent calls and turns each finished, not yet alerted call into a
 * notification, as a JobService. onStartJob runs checkOnce on a worker thread under the CHECKING
 * lock. checkOnce first runs reportAndAlert (server notices, the update notice, config refresh),
 * then fetches the call list, compares it with the "seen" set kept in preferences, and hands each
 * alert to post. post builds the notification with builder and its tap, call-back and spam actions
 * with opener. schedule registers periodic job 1 and soon queues one-shot jobs 2 and 3.
 */
package io.local.screener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Checks the server for new calls and posts a notification for each one worth
// seeing. Scheduled every 15 minutes by schedule().
public class Checker extends JobService {
  /**
   * Shared lock: any code that synchronizes on this object is serialized with the job's checks.
   */
  public static final Object CHECKING = new Object();

  @Override public final boolean onStartJob(JobParameters params) {
    Reporter.install(this);
    Reporter.crumb(this, "check");
    // onStartJob is called on the main thread, so the network work goes to its own thread;
    // returning true tells the system the job keeps running until jobFinished.
    new Thread(() -> {
      try {
        // Checks run under CHECKING, so a periodic and a one-shot check never overlap.
        synchronized (CHECKING) {
          checkOnce(this);
        }
      } catch (Exception e) {
        Reporter.caught(this, e);
      }
      // Reached whether or not the check threw, because the catch is inside; false asks for no
      // retry of this run.
      jobFinished(params, false);
    }, "check").start();
    return true;
  }

  @Override public final boolean onStopJob(JobParameters params) {
    Reporter.crumb(this, "check_stopped"); // the system cut us off
    // Returning true asks the system to reschedule the interrupted job.
    return true;
  }

  // Posts the update notice once per newer version, when there is somewhere
  // to update from.
  public static void announceUpdate(Context ctx) {
    // latest comes from Lang.p preferences, while the announced marker lives in the separate
    // "screener" preferences file.
    long latest = Lang.p(ctx).getLong("latest", 0L);
    long installed = Phone.versionCode(ctx);
    long announced = ctx.getApplicationContext()
        .getSharedPreferences("screener", Context.MODE_PRIVATE).getLong("announced", 0L);
    // Example: latest 42, installed 41, announced 41 posts the notice and stores 42; later runs
    // skip it until latest reaches 43 or more.
    if (latest > installed && latest > announced && !Lang.updateUrl(ctx).isEmpty()) {
      ctx.getApplicationContext().getSharedPreferences("screener", Context.MODE_PRIVATE)
          .edit().putLong("announced", latest).apply();
      Usage.action(ctx, "update_prompt_shown");
      Context local = Lang.wrap(ctx);
      // Fixed notification id 40, no tab and no call object, so the notice gets only the open-app
      // tap action.
      post(ctx, 40, new Rules.Alert(local.getString(R.string.update_title),
          local.getString(R.string.update_text, Lang.p(ctx).getString("latestName", ""))), "", null);
    }
  }

  public static Notification.Builder builder(Context ctx, String title, String text) {
    // What a locked screen shows in place of the real notification.
    Notification hidden = new Notification.Builder(ctx, "calls")
        .setSmallIcon(android.R.drawable.ic_menu_call)
        .setContentTitle("Nexus")
        .setContentText(Lang.wrap(ctx).getString(R.string.hidden_alert))
        .build();
    // Uses channel "calls", which post creates before notifying.
    return new Notification.Builder(ctx, "calls")
        .setSmallIcon(android.R.drawable.ic_menu_call)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(hidden);
  }

  /**
   * Does nothing when offline; IOException and JSONException from the fetch propagate to the
   * caller.
   */
  public static void checkOnce(Context ctx) throws IOException, JSONException {
    if (Lang.connected(ctx)) {
      reportAndAlert(ctx);
      JSONArray arr = new JSONObject(
          Api.send(ctx, "GET", "op=calls", 8000, 20000))
          .optJSONArray("calls");
      if (arr == null) arr = new JSONArray();
      SharedPreferences sp = Lang.p(ctx);
      // On the first run every call is marked seen without alerting, so old history does not flood
      // the shade.
      boolean first = sp.getBoolean("first", true);
      Set<String> seen = new HashSet<>(sp.getStringSet("seen", new HashSet<>()));
      // Only keys from this response go into keep, so the stored seen set is pruned to the
      // server's current list.
      Set<String> keep = new HashSet<>();
      long now = System.currentTimeMillis();
      int next = 100;
      // Walks the array from its last element to its first.
      for (int i = arr.length() - 1; i >= 0; i--) {
        JSONObject c = arr.getJSONObject(i);
        String id = c.optString("id");
        // A call with a recording gets a separate key, e.g. "abc" becomes "abc:vm", so a call
        // alerted as screened can alert again once its voicemail exists.
        String key = id + (c.optString("recordingSid").isEmpty() ? "" : ":vm");
        long age;
        // A missing or unparseable time gives the largest age, so such a call never counts as
        // still in progress.
        try { age = now - Instant.parse(c.optString("at")).toEpochMilli(); }
        catch (Exception e) { age = Long.MAX_VALUE; }
        if (seen.contains(key) || first) {
          keep.add(key); // seen, or never alerted at all
          continue;
        }
        // Still in progress: ringing for under two hours, or a voicemail not
        // yet transcribed and under five minutes old.
        boolean midCall = c.optString("outcome").equals("ringing")
            ? age < 7_200_000
            : !c.optString("recordingSid").isEmpty()
                && !c.optBoolean("transcribed") && age < 300_000;
        if (midCall) continue; // not marked seen: it gets looked at again next run
        keep.add(key);
        String contact = c.optBoolean("withheld") ? "" : Phone.contactName(ctx, c.optString("from"));
        boolean es = "es".equals(Lang.of(ctx));
        String outcome = c.optString("outcome");
        String label = c.optString("label");
        // Caller label precedence: withheld text, then the server's name, then the contact name,
        // then the formatted number.
        String who = c.optBoolean("withheld") ? (es ? "Número oculto" : "Hidden number")
            : !c.optString("name").isEmpty() ? c.optString("name")
            : contact.isEmpty() ? Rules.prettyPhone(c.optString("from")) : contact;
        String summary = c.optString("summary");
        Rules.Alert alert = null;
        if (!c.optString("recordingSid").isEmpty()) {
          // The hang-up before the greeting is not voicemail.
          if (!c.optBoolean("emptyVoicemail")) {
            String transcript = c.optString("transcript");
            // The assignment also updates summary: the server summary is kept unless empty or
            // labelled voicemail, then the transcript, then a tap-to-listen hint.
            alert = new Rules.Alert((es ? "Nuevo mensaje de voz: " : "New voicemail: ") + who,
                summary = summary.isEmpty() || label.equals("voicemail")
                    ? (transcript.isEmpty() ? (es ? "Toque para escuchar." : "Tap to listen.") : transcript)
                    : summary);
          }
        } else if (!c.optBoolean("voicemailDeleted") && !c.optBoolean("emptyVoicemail")
            && !outcome.equals("dropped") && !outcome.equals("answered")
            && !outcome.equals("refused") && !outcome.equals("blocked")
            && (!label.equals("spam") || !contact.isEmpty()))
          alert = new Rules.Alert((es ? "Llamada filtrada: " : "Screened call: ") + who, summary);
        // Notification id is next plus the low 16 bits of the id's hash, e.g. 100 + 4660 = 4760;
        // results stay below 131072, the base used for server notices.
        if (alert != null) post(ctx, next++ + (id.hashCode() & 0xffff), alert,
            c.optString("recordingSid").isEmpty() ? "calls" : "voicemail", c);
      }
      // Written once after the loop, so if a call throws mid-loop none of this run's keys are
      // saved.
      sp.edit().putStringSet("seen", keep).putBoolean("first", false).apply();
    }
  }

  public static void post(Context ctx, int id, Rules.Alert alert, String tab, JSONObject c) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    Context local = Lang.wrap(ctx);
    // Creating an existing channel again is allowed by Android and only refreshes its name.
    ctx.getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("calls", Lang.wrap(ctx).getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_DEFAULT));
    String callId = c == null ? "" : Rules.callId(c.optString("id"));
    String vmId = c == null ? "" : Rules.voicemailId(c.optString("recordingSid"));
    // The request code is the notification id, so each notification keeps its own PendingIntent;
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with that code.
    PendingIntent open = PendingIntent.getActivity(ctx, id,
        opener(ctx, tab, callId, vmId, false),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder nb = builder(ctx, alert.title, alert.text).setContentIntent(open);
    if (c != null) {
      // Call back: an ACTION_DIAL intent, not a call.
      String num = Rules.callBackNumber(c);
      if (!num.isEmpty()) {
        // Shares the request code with the open intent, but its ACTION_DIAL intent differs, so the
        // two PendingIntents stay distinct.
        PendingIntent dial = PendingIntent.getActivity(ctx, id,
            new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", num, null)),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nb.addAction(new Notification.Action.Builder(null, local.getString(R.string.call_back), dial).build());
      }
      // The spam button is only offered for callers known not to be in
      // contacts, which needs the permission to look them up.
      final boolean hasContacts = ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
      // null means unknown because contacts cannot be read, and an unknown caller gets no spam
      // button.
      Boolean inContacts = !hasContacts ? null
          : !Phone.contactName(ctx, c.optString("from")).isEmpty();
      // The button needs a number to act on, a caller not in contacts, no existing spam label, and
      // a non-empty call or voicemail id.
      if (!Rules.callBackNumber(c).isEmpty() && inContacts != null && !inContacts
          && !"spam".equals(c.optString("label"))
          && !(c.optString("recordingSid").isEmpty() ? Rules.callId(c.optString("id"))
              : Rules.voicemailId(c.optString("recordingSid"))).isEmpty()) {
        String hiddenLabel = local.getString(R.string.spam_button_hidden);
        PendingIntent pi;
        // On S and later the button broadcasts to NotifyAction; earlier it opens MainActivity with
        // the spam flag, and XOR-ing the code keeps it from matching the open intent, which
        // targets the same activity and differs only in extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          pi = PendingIntent.getBroadcast(ctx, id,
              new Intent(ctx, NotifyAction.class).setAction("io.local.screener.SPAM")
                  .putExtra("id", id)
                  .putExtra("tab", tab)
                  .putExtra("call_id", Rules.callId(callId))
                  .putExtra("voicemail_id", Rules.voicemailId(vmId)),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
          // Before S the button opens the app with the spam flag instead.
          pi = PendingIntent.getActivity(ctx, id ^ 0x40000000,
              opener(ctx, tab, callId, vmId, true),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action.Builder act = new Notification.Action.Builder(
            null, hiddenLabel, pi);
        // The device must be unlocked before the spam action fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) act.setAuthenticationRequired(true);
        nb.addAction(act.build());
      }
    }
    // Posting with an id already shown replaces that notification.
    nm.notify(id, nb.build());
  }

  /**
   * Extras are only added when non-empty, so MainActivity sees them absent rather than empty.
   */
  public static Intent opener(Context ctx, String tab, String callId, String vmId, boolean spam) {
    Intent i = new Intent(ctx, MainActivity.class);
    if (!tab.isEmpty()) i.putExtra("tab", tab);
    if (!Rules.callId(callId).isEmpty()) i.putExtra("call_id", callId);
    if (!Rules.voicemailId(vmId).isEmpty()) i.putExtra("voicemail_id", vmId);
    if (spam) i.putExtra("spam", true);
    return i;
  }

  public static void reportAndAlert(Context ctx) {
    try {
      JSONArray notices = Api.report(ctx);

      for (int i = 0; notices != null && i < notices.length(); i++) {
        JSONObject n = notices.getJSONObject(i);
        long nid = n.optLong("id");
        // A positive notice id is cut to 24 bits and offset by 131072, e.g. 0x1000005 gives
        // 131077; without one, 50 plus the index is used.
        post(ctx, nid > 0 ? (int) (nid & 0x00ffffff) + 131072 : 50 + i,
            new Rules.Alert(n.optString("title"), n.optString("text")), "", null);
      }

      announceUpdate(ctx);
    } catch (Throwable t) {
      Reporter.caught(ctx, t);
    }
    // Exit reasons and config refresh run even when the report failed.
    Reporter.exitReasons(ctx);
    try { AppConfig.refreshIfDue(ctx); } catch (Throwable ignore) {}
  }

  public static void schedule(Context ctx) {
    try {
      JobScheduler js = ctx.getSystemService(JobScheduler.class);
      // An already pending periodic job is left alone, so repeated calls do not reset its timing.
      if (js.getPendingJob(1) != null) return;
      // Fifteen minutes is the shortest period JobScheduler allows; the job is persisted across
      // reboots and waits for any network.
      js.schedule(new JobInfo.Builder(1, new ComponentName(ctx, Checker.class))
          .setPeriodic(15 * 60_000).setPersisted(true)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    } catch (RuntimeException e) {
      Lang.addEvent(ctx, "crash", "job refused: " + e.getClass().getSimpleName());
    }
  }

  // Two one-shot checks shortly after a call: one after 45 s and a later
  // one after 320 s.
  public static void soon(Context ctx) {
    try {
      JobScheduler js = ctx.getSystemService(JobScheduler.class);
      // Scheduling with an existing job id replaces the pending job, so repeated calls push the
      // checks back rather than stacking them.
      js.schedule(new JobInfo.Builder(2, new ComponentName(ctx, Checker.class))
          .setMinimumLatency(45_000).setOverrideDeadline(165_000)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
      // Each one-shot job runs no sooner than its latency and is forced by its deadline: 45 to 165
      // seconds, and 320 to 440 seconds.
      js.schedule(new JobInfo.Builder(3, new ComponentName(ctx, Checker.class))
          .setMinimumLatency(320_000).setOverrideDeadline(440_000)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    } catch (RuntimeException e) {
      Lang.addEvent(ctx, "crash", "job refused: " + e.getClass().getSimpleName());
    }
  }
}
