/*
 * Robolectric tests of the Voicemail tab, a single message with Mark as spam and Delete, and
 * opening a message from a notification link built by Checker.opener. Each test resets process
 * state first and starts from CallsTest.member with a different index, so they share no
 * voicemails.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Voicemail tab, one voicemail, and opening one from a notification. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
    @Before
    public void fresh() {
        Drive.freshProcess();
    }

    static VoicemailScreen voicemail(Drive d) {
        // Index 2 of the activity's screens is cast to VoicemailScreen to read its loaded
        // voicemails list.
        return (VoicemailScreen) d.activity.screen(2);
    }

    @Test
    public void voicemailTabAndItsEmptyState() {
        Drive d = CallsTest.member(0).tap("Voicemail");
        assertTrue(d.screen(), d.shows("No messages yet.") && d.shows("Make a test call"));
        // The rung call leaves a message, which appears only after Refresh, with its length and
        // text.
        Drive.server.ring("+15553010000", "Hi, it's the garage. Your car is ready to pick up whenever suits you.");
        d.tap("Refresh");
        assertTrue(d.screen(), d.shows("(555) 301-0000") && d.shows("0:02") && d.shows("Your car is ready")
                && !d.shows("No messages yet."));
    }

    @Test
    public void oneVoicemailMarkSpamThenDelete() {
        Drive d = CallsTest.member(1).tap("Voicemail").tap("(555) 301-0000");
        assertTrue(d.screen(), d.shows("Message") && d.shows("Hello, caller 0.") && d.shows("Play")
                && d.shows("Back to voicemail"));
        d.tap("Mark as spam");
        assertTrue(d.screen(), d.shows("Marked as spam.") && d.shows("Undo"));
        // Delete asks first; Cancel keeps it.
        d.tap("Delete");
        assertTrue(d.screen(), d.shows("Delete this message?"));
        d.tap("Cancel");
        assertTrue(d.screen(), d.shows("Back to voicemail"));
        // The first Delete opens the confirmation and the second confirms it.
        d.tap("Delete").tap("Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(d.screen(), d.shows("No messages yet.") && !d.shows("Back to voicemail"));
        // The call stays in the log, without its recording.
        d.tap("Calls");
        // Deleting the voicemail leaves the call itself in the Calls list.
        assertTrue(d.screen(), d.shows("(555) 301-0000"));
    }

    @Test
    public void openVoicemailFromNotificationAndMarkItSpam() {
        Drive d = CallsTest.member(2).tap("Voicemail");
        // In the loaded list, entry 1 is the plain message and entry 0 the one opened with spam
        // marked.
        String plain = Screen.str(voicemail(d).voicemails.get(1), "id");
        String pest = Screen.str(voicemail(d).voicemails.get(0), "id");
        CallsTest.fromNotification(d.tap("Home"), Checker.opener(d.activity, "voicemail", "", plain, false));
        assertTrue(d.screen(), d.shows("Hello, caller 0.") && d.shows("Back to voicemail") && !d.shows("Marked as spam."));
        // The last argument set to true opens the message already marked as spam, with Undo.
        CallsTest.fromNotification(d, Checker.opener(d.activity, "voicemail", "", pest, true));
        assertTrue(d.screen(), d.shows("Hello, caller 1.") && d.shows("Marked as spam.") && d.shows("Undo"));
        // The second opening replaces the message shown by the first.
        assertFalse(d.shows("Hello, caller 0."));
    }
}
