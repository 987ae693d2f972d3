/*
 * Exercises the periodic background check for new calls under Robolectric, against the test server
 * that Drive starts. Each test pairs a phone through the home screen, which schedules job 1. It
 * then alternates server events with runJob, which starts Checker as the scheduler would and waits
 * until it reports itself finished. Results are read back from the notification shadow through
 * titles and titled, and for the spam action from the server's own call list through label. Every
 * test makes a first run before any call rings, so the backlog is taken in and later runs announce
 * only what is new.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The background check for new calls, run as the job scheduler runs it. */
@RunWith(RobolectricTestRunner.class)
public class CheckerTest {
    /**
     * Static app state survives between tests in the one class loader, so it is reset before each
     * test as a fresh start would find it.
     */
    @Before
    public void fresh() {
        Drive.freshProcess();
    }

    /** A phone paired by pasting the code the server printed, as a person does. */
    static Drive paired() {
        Drive d = new Drive();
        d.type(null, Drive.server().newPairingCode());
        d.tap("Connect");
        return d;
    }

    /** The scheduler starts Checker for this job id and the run ends. */
    static Checker runJob(Drive d, int id) {
        // onStartJob returning true means the work goes on in the background. settle then waits
        // for that work, and the finished flag shows Checker called jobFinished instead of leaving
        // the job open.
        Checker job = Robolectric.buildService(Checker.class).create().get();
        // The parameters carry only the job id and an empty extras bundle; the other fields are
        // null, zero or false.
        assertTrue(job.onStartJob(new JobParameters(null, null, id, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, null)));
        d.settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        return job;
    }

    /** The titles of the posted notifications. */
    static List<String> titles() {
        List<String> out = new ArrayList<>();
        // A notification without a title adds null to the list.
        for (Notification n : posted()) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    static List<Notification> posted() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications();
    }

    static Notification titled(String title) {
        // Returns the first posted notification whose title equals this one, or null when none
        // does.
        for (Notification n : posted()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test
    public void newCallsAreNotifiedAndATapOpensTheEntry() {
        Drive d = paired();
        // Pairing alone leaves job 1 pending: periodic, persisted across reboots, every 15 minutes
        // (15 × 60,000 = 900,000 ms).
        JobInfo job = d.activity.getSystemService(JobScheduler.class).getPendingJob(1);
        assertNotNull("Home schedules the check", job);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60_000, job.getIntervalMillis());

        runJob(d, 1); // the first run takes in the backlog silently
        assertEquals(List.of(), titles());

        // One call leaves a message from an unknown number; the other comes from a caller with a
        // known name.
        Drive.server.ring("+15555550188", "Hi, it's Dana about the fence on Elm Street.");
        Drive.server.ring("+15555550155"); // Alex, a caller the member named
        runJob(d, 1);
        // titles() is passed as the message, so a failure shows what was posted.
        assertTrue(titles().toString(), titles().contains("Screened call: Alex"));
        Notification vm = titled("New voicemail: (555) 555-0188");
        assertNotNull(titles().toString(), vm);

        d.tapNotification(vm); // the voicemail itself opens, with its player
        assertTrue(d.screen(), d.shows("Hi, it's Dana about the fence on Elm Street.") && d.shows("Back to voicemail"));

        // The shade is cleared first, so any title seen after the next run must be a fresh post.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        runJob(d, 1); // nothing new: what was announced stays seen
        assertEquals(List.of(), titles());
    }

    static Notification.Action action(Notification n, String title) {
        // Titles are CharSequence, hence contentEquals; a missing action fails naming the
        // notification's title.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
        throw new AssertionError("no " + title + " on " + n.extras.getString(Notification.EXTRA_TITLE));
    }

    /** The server's label of a call, as the member API lists it. */
    static String label(String id) throws Exception {
        // A linear search of the calls array by id, returning null when the server does not list
        // the call.
        JSONArray calls = MemberApi.get(RuntimeEnvironment.getApplication(), "calls").getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) if (id.equals(calls.getJSONObject(i).getString("id"))) return calls.getJSONObject(i).getString("label");
        return null;
    }

    /** The notification's spam button marks the call without opening the app, and Undo takes it back. */
    @Test
    public void spamFromTheNotificationThenUndo() throws Exception {
        Drive d = paired();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        runJob(d, 1);
        String id = Drive.server.ring("+15555550178", "Your car's warranty is about to expire.");
        runJob(d, 1);
        Notification.Action spam = action(titled("New voicemail: (555) 555-0178"), "It's spam");
        // The action's intent carries the id of the notification it acts on, so the answer can be
        // looked up where it replaces the voicemail notice.
        int nid = shadowOf(spam.actionIntent).getSavedIntent().getIntExtra("id", 0);
        // Sending the PendingIntent fires the action without bringing the activity forward.
        spam.actionIntent.send();
        d.settle();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification done = shadowOf(nm).getNotification(nid);
        assertEquals("Marked as spam.", done.extras.getString(Notification.EXTRA_TEXT));
        // label reads the server's call list, so this checks that the mark reached the server and
        // not only the notification.
        assertEquals("spam", label(id));

        action(done, "Undo").actionIntent.send();
        d.settle();
        assertEquals("Undone.", shadowOf(nm).getNotification(nid).extras.getString(Notification.EXTRA_TEXT));
        // Undo puts the label back to unsure and leaves no in-app undo deadline pending, with
        // UndoBar.until back at zero.
        assertEquals("unsure", label(id));
        assertEquals(0, UndoBar.until);
    }

    @Test
    public void aCallStillRingingIsHeldBackUntilItEnds() {
        Drive d = paired();
        runJob(d, 1);
        String id = Drive.server.ringing("+15555550133");
        // The call is still ringing, so nothing is announced yet.
        runJob(d, 1);
        assertEquals(List.of(), titles());
        Drive.server.hangUp(id);
        runJob(d, 1);
        // Once hung up, the call is announced as screened under the formatted number. It was given
        // no message, so no voicemail notice follows.
        assertEquals(List.of("Screened call: (555) 555-0133"), titles());
        assertNull(titled("New voicemail: (555) 555-0133"));
    }
}
