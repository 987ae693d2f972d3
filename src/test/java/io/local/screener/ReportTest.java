/*
 * Robolectric tests of the check's report to the portal's test server, checked from both sides:
 * the JSON body the server received (version, state keys, spooled events) and what the reply then
 * writes into the app's preferences, forwarding record, portal address, usage flag and
 * notifications. Each test starts from Drive.freshProcess() and a phone paired through
 * CheckerTest.paired(). The tests then either run the scheduled job or call Checker.reportAndAlert
 * directly. Drive.server is static and shared by every test, so a test that changes what it
 * publishes sets it back in a finally block.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The report of the phone's state to the portal, and what its reply sets. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Before
    public void fresh() {
        // The assertions below expect exact values, such as an empty event spool, so each test
        // relies on starting from this reset.
        Drive.freshProcess();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The preference store the app itself reads, so each read here sees what a reply wrote.
        return Lang.p(app());
    }

    @Test
    public void theCheckReportsEventsAndStateAndAppliesTheReply() throws Exception {
        Drive d = CheckerTest.paired();
        Lang.addEvent(app(), "call", "unknown, noted");
        MemberApi.post(app(), "setup/test-call", null); // the member asks for a test call; it passes
        // Sleeps 2.1 seconds of real time, not looper time, between asking for the test call and
        // running the job.
        Thread.sleep(2100);
        // Runs the scheduled job with id 1 on the paired drive; the assertions that follow read
        // the report it sent and the reply it applied.
        CheckerTest.runJob(d, 1);

        // reported() gives the last report body the server received, as a string.
        JSONObject sent = new JSONObject(Drive.server.reported());
        assertEquals(1, sent.getInt("version"));
        JSONObject state = sent.getJSONObject("state");
        // Every one of these seven keys must be present; on failure the message prints the whole
        // state object.
        for (String k : new String[] {"contacts", "call_log", "dial", "screening", "alerts", "battery", "forward_done"})
            assertTrue(state.toString(), state.has(k));
        JSONArray events = sent.getJSONArray("events");
        // Only the newest entry is checked, so any events spooled before it don't affect the test.
        assertEquals("call", events.getJSONObject(events.length() - 1).getString("kind"));
        assertEquals("unknown, noted", events.getJSONObject(events.length() - 1).getString("detail"));
        // A report that went through leaves the spool as an empty JSON array, not an absent key,
        // since the default here is a blank string.
        assertEquals("[]", prefs().getString("events", "")); // sent, so dropped

        Rules.Forwarding f = Lang.forwarding(app());
        assertEquals("+15555550142", f.number);
        assertEquals("*715555550142", f.steps.get(0).code);
        assertTrue(prefs().getBoolean("testPassed", false));
        assertEquals("Questions? Write to us.", prefs().getString("help", ""));
        assertEquals("mailto:support@help.example", prefs().getString("helpHref", ""));
        assertEquals(1, prefs().getLong("latest", 0));
        assertEquals("/download", prefs().getString("latestPath", ""));
        assertEquals(Drive.server.url() + "/screener", Lang.url(app()));
        assertTrue(app().getSharedPreferences("usage", 0).getBoolean("on", false));
        // titled returns the notification with that title, or null; on failure the message lists
        // every posted title.
        assertNotNull(CheckerTest.titles().toString(), CheckerTest.titled("Test call passed"));
    }

    @Test
    public void eachReplyOverwritesWhatAnEarlierOneSet() throws Exception {
        CheckerTest.paired();
        // Each value is preset to the opposite of what the reply sets, so each later assertion
        // proves the reply overwrote it; commit writes synchronously, so the values are stored
        // before the report runs.
        prefs().edit().putBoolean("ended", true).putBoolean("forwardingOff", true).putString("language", "es")
                .putBoolean("testPassed", false).putString("forwarding", "").commit();
        // publish(2) makes the server offer a build numbered 2; the finally block puts it back to
        // 0 so later tests see no update.
        Drive.server.publish(2); // a newer build is on the website: the phone is told once
        try {
            Checker.reportAndAlert(app());
            assertFalse(prefs().getBoolean("ended", true));
            assertFalse(prefs().getBoolean("forwardingOff", true));
            assertEquals("en", prefs().getString("language", ""));
            assertTrue(prefs().getBoolean("testPassed", false));
            assertNotNull(Lang.forwarding(app()));
            assertEquals(CheckerTest.titles().toString(), 1, CheckerTest.posted().size());
            assertNotNull(CheckerTest.titled("Update ready"));
            // Clearing the notifications makes the second report's count start from zero; that
            // report posts none, so the update alert comes once for a given build.
            app().getSystemService(android.app.NotificationManager.class).cancelAll();
            Checker.reportAndAlert(app());
            assertEquals(0, CheckerTest.posted().size());
        } finally {
            Drive.server.publish(0);
        }
    }

    @Test
    public void theSpoolHoldsFiftyEventsUntilAReportTakesThem() throws Exception {
        CheckerTest.paired();
        // 51 events are added but the spool keeps 50: #0 to #49 are kept and #50 is not, which is
        // why the last event sent is #49 rather than #50.
        for (int i = 0; i < 51; i++) Lang.addEvent(app(), "call", "unknown, noted #" + i);
        assertEquals(50, new JSONArray(prefs().getString("events", "")).length());
        Checker.reportAndAlert(app());
        JSONArray sent = new JSONObject(Drive.server.reported()).getJSONArray("events");
        assertEquals("unknown, noted #49", sent.getJSONObject(sent.length() - 1).getString("detail"));
        assertEquals("[]", prefs().getString("events", ""));
        // Once the report has emptied the spool, a new event fits again and the spool holds one.
        Lang.addEvent(app(), "call", "unknown, noted #51");
        assertEquals(1, new JSONArray(prefs().getString("events", "")).length());
    }

    @Test
    public void aReplacedKeyKeepsTheEventsAndTurnsTheTabsOff() throws Exception {
        Drive d = CheckerTest.paired();
        assertTrue(d.activity.tabsOn);
        Lang.addEvent(app(), "call", "unknown, noted");
        Drive.server.newPairingCode(); // the member paired another phone
        Checker.reportAndAlert(app());
        assertTrue(prefs().getBoolean("keyReplaced", false));
        // The refused report leaves the spooled event in place instead of dropping it.
        assertEquals(1, new JSONArray(prefs().getString("events", "")).length());
        // show() runs on the UI thread and settle() lets the queued redraw finish before the tabs
        // are checked.
        d.activity.runOnUiThread(d.activity::show);
        d.settle();
        assertFalse(d.screen(), d.activity.tabsOn);
    }
}
