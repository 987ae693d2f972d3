package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;

/** The Calls tab, one call, spam marks, names, undo and opening from a notification. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    @Before
    public void fresh() {
        Drive.freshProcess();
    }

    /** A new member's phone, paired by pasting its code on Home, with these callers rung (each leaves a message). */
    static Drive member(int callers) {
        Drive d = new Drive();
        d.type(null, Drive.server.newMemberPairingCode()).tap("Connect");
        for (int i = 0; i < callers; i++) Drive.server.ring(String.format("+1555301%04d", i), "Hello, caller " + i + ".");
        return d;
    }

    /** How many listed calls are from the rung callers. */
    static int rows(Drive d) {
        int n = 0;
        for (String t : d.texts()) if (t.startsWith("(555) 301-")) n++;
        return n;
    }

    /** A notification that opens this intent is tapped: the window pauses, takes the intent and resumes. */
    static Drive fromNotification(Drive d, Intent opener) {
        d.controller.pause();
        d.open(opener);
        d.controller.resume();
        d.settle();
        return d;
    }

    /** The phone's contacts, found by number as the contacts app answers a phone lookup. */
    static void contacts(Map<String, String> people) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor found = new MatrixCursor(columns);
                String name = people.get(uri.getLastPathSegment());
                if (name != null) found.addRow(new Object[] {name});
                return found;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
    }

    static CallsScreen calls(Drive d) {
        return (CallsScreen) d.activity.screen(1);
    }

    @Test
    public void callsTabFiltersRefreshAndShowMore() {
        Drive d = member(0).tap("Calls");
        assertTrue(d.screen(), d.shows("No calls yet.") && d.shows("Make a test call"));
        for (int i = 0; i < 52; i++) Drive.server.ring(String.format("+1555301%04d", i), "Hello, caller " + i + ".");
        d.tap("Refresh");
        assertEquals(d.screen(), 50, rows(d));
        assertTrue(d.shows("(555) 301-0051") && d.shows("Not sure") && d.shows("Hello, caller 51."));
        d.tap("Show more");
        assertEquals(52, rows(d));
        assertFalse(d.shows("Show more"));
        d.tap("Blocked");
        assertTrue(d.screen(), d.shows("No calls of this kind yet.") && rows(d) == 0);
        d.tap("Messages");
        assertEquals(50, rows(d));
        d.tap("Blocked").tap("Show all calls");
        assertTrue(calls(d).show.equals("all") && rows(d) == 50);
    }

    @Test
    public void emptyListOffersTheTestCall() {
        Drive d = member(0).tap("Calls").tap("Make a test call");
        // The setup guide's test-call step, over the Calls tab.
        assertTrue(d.screen(), d.shows("Your phone may not ring at all.") && d.shows("\u2039 Calls"));
        assertFalse(d.shows("No calls yet."));
    }

    @Test
    public void pagesMergeByIdAndStaleFilterAnswersAreDropped() {
        Drive d = member(52).tap("Calls");
        // A new call moves every call one place down, so the second page starts with one already shown.
        Drive.server.ring("+15553019999", "Late caller.");
        d.tap("Show more");
        HashSet<String> ids = new HashSet<>();
        for (JSONObject c : calls(d).calls) ids.add(Screen.str(c, "id"));
        assertEquals(52, calls(d).calls.size());
        assertEquals(52, ids.size());
        assertEquals(52, rows(d));
        // Messages is asked, then Blocked is chosen before the answer: the Messages answer must not show.
        d.find("Messages").performClick();
        d.tap("Blocked");
        assertEquals("blocked", calls(d).show);
        assertTrue(d.screen(), d.shows("No calls of this kind yet.") && rows(d) == 0);
    }

    @Test
    public void oneCallOnItsOwnPage() {
        Drive d = member(1).tap("Calls").tap("(555) 301-0000");
        assertTrue(d.screen(), d.shows("Took a message") && d.shows("Not sure who this is.") && d.shows("What they said")
                && d.shows("Hello, caller 0.") && d.shows("Play voicemail") && d.shows("Mark as spam")
                && d.shows("Name this number"));
        assertFalse(d.shows("Not spam"));
        d.tap("Back to calls");
        assertTrue(d.screen(), d.shows("Refresh") && !d.shows("Back to calls") && rows(d) == 1);
    }

    @Test
    public void markSpamThenNotSpam() {
        Drive d = member(1).tap("Calls").tap("(555) 301-0000").tap("Mark as spam");
        // The banner, the undo bar, and the list reloaded behind the reopened page.
        assertTrue(d.screen(), d.shows("Marked as spam.") && d.shows("Undo") && d.shows("Not spam"));
        assertEquals("spam", Screen.str(calls(d).calls.get(0), "label"));
        d.tap("Not spam");
        assertTrue(d.screen(), d.shows("Marked as a real caller.") && d.shows("Mark as spam"));
        d.tap("Back to calls");
        assertTrue(d.screen(), d.shows("Real caller") && !d.shows("Spam"));
    }

    @Test
    public void nameACallerThenRemoveTheName() {
        Drive d = member(1).tap("Calls").tap("(555) 301-0000").tap("Name this number");
        d.type(null, "  Dr. Lee ").tap("Done");
        assertTrue(d.screen(), d.shows("Name saved.") && d.shows("Dr. Lee"));
        d.tap("Name this number").tap("Remove");
        assertTrue(d.screen(), d.shows("Name removed.") && !d.shows("Dr. Lee"));
        d.tap("Back to calls");
        assertTrue(d.screen(), d.shows("(555) 301-0000"));
    }

    @Test
    public void undoFromTheBar() {
        Drive d = member(1).tap("Calls").tap("(555) 301-0000").tap("Mark as spam").tap("Undo");
        assertEquals("Undone.", ShadowToast.getTextOfLatestToast());
        View bar = (View) calls(d).undo.view;
        assertEquals(View.GONE, bar.getVisibility());
        // The notice is gone from the reopened page and the call is unsure again.
        assertFalse(d.screen(), d.shows("Marked as spam."));
        assertEquals("unsure", Screen.str(calls(d).calls.get(0), "label"));
    }

    @Test
    public void undoBarHidesWhenTheWindowCloses() throws Exception {
        Drive d = member(1).tap("Calls").tap("(555) 301-0000").tap("Mark as spam");
        UndoBar undo = calls(d).undo;
        View bar = (View) undo.view;
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The server gives until in epoch seconds; two seconds from now the bar goes by itself.
        UndoBar.offer(new JSONObject().put("undo", new JSONObject().put("until", System.currentTimeMillis() / 1000 + 2)
                .put("label", "Marked as spam")));
        undo.refresh();
        assertEquals(View.VISIBLE, bar.getVisibility());
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, bar.getVisibility());
        // A reply without an undo ends any offer.
        UndoBar.offer(new JSONObject().put("message", "Saved."));
        undo.refresh();
        assertEquals(0L, UndoBar.until);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void callersInTheContactsAreNeverMarkedSpam() {
        Drive d = member(0);
        Drive.server.ring("+15553010007", "It's Pat.");
        String work = Drive.server.ring("+15553010008", "Pat again, from work.");
        d.tap("Calls").tap("(555) 301-0007").tap("Mark as spam").tap("Back to calls");
        assertTrue(d.screen(), d.shows("Spam"));
        // Pat is saved in the contacts afterwards: no spam badge, and no spam button.
        contacts(Map.of("+15553010007", "Pat", "+15553010008", "Pat"));
        d.tap("Refresh");
        assertFalse(d.screen(), d.shows("Spam"));
        d.tap("(555) 301-0007");
        assertTrue(d.screen(), d.shows("Not spam") && !d.shows("Spam") && !d.shows("Mark as spam"));
        // A notification's spam extra only opens a contact's call.
        fromNotification(d, Checker.opener(d.activity, "calls", work, "", true));
        assertTrue(d.screen(), d.shows("Pat again, from work.") && d.shows("Not sure") && !d.shows("Marked as spam."));
    }

    @Test
    public void openCallFromNotificationAndMarkItSpam() {
        Drive d = member(0);
        String plain = Drive.server.ring("+15553010001", "Plain caller.");
        String pest = Drive.server.ring("+15553010002", "Buy now.");
        fromNotification(d, Checker.opener(d.activity, "calls", plain, "", false));
        assertTrue(d.screen(), d.shows("Plain caller.") && d.shows("Back to calls") && !d.shows("Marked as spam."));
        fromNotification(d, Checker.opener(d.activity, "calls", pest, "", true));
        assertTrue(d.screen(), d.shows("Buy now.") && d.shows("Marked as spam.") && d.shows("Not spam"));
        // An unknown call opens nothing and says nothing.
        fromNotification(d.tap("Back to calls"), Checker.opener(d.activity, "calls", "c000000000000", "", false));
        assertTrue(d.screen(), d.shows("Refresh") && !d.shows("Back to calls"));
    }
}
