/*
 * Robolectric tests that run the app through Drive from a fresh pairing into the setup guide, the
 * forwarding codes for each phone company, saving the screening number as a contact, the test call
 * and the checkup. Most tests start from paired() or guideAtStart(), so each begins at the guide's
 * first step whatever progress earlier tests saved. Dialer.saidNotNow is a static flag shared
 * across tests, so a test that sets it resets it. The server's testCallsReach is switched off only
 * inside try/finally, so a failed assertion cannot leave later tests with test calls that never
 * arrive. The last three tests call Dialer, Rules and AppConfig directly, with no guide screens.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The setup guide, forwarding, the contact, the test call and the checkup, from the start. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /** Pairs by pasting a fresh code on Home, as a person would. */
    static Drive paired() {
        Drive d = new Drive();
        // The code is typed with no field named, as Start does for a step without '=', and Connect
        // then pairs with it.
        return d.type(null, Drive.server.newPairingCode()).tap("Connect");
    }

    /** The guide opened from the handoff's Start and brought back to its first step. */
    static Drive guideAtStart() {
        Drive d = paired().tap("Start");
        // Once the guide has been finished, Start opens its summary, and this button reopens the
        // steps; tapping Back until it is gone then reaches step 1 from any saved step.
        if (d.shows("Go through the steps again")) d.tap("Go through the steps again");
        while (d.find("Back") != null) d.tap("Back");
        return d;
    }

    static Intent started(Drive d) {
        // Each call takes the next queued start off the shadow, so two calls in a row see two
        // different intents, and the result is null once none is left.
        return shadowOf(d.activity).getNextStartedActivity();
    }

    static String clip(Drive d) {
        return d.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void guideWalksTheServerSteps() {
        Drive d = guideAtStart();
        assertTrue(d.screen(), d.shows("Step 1 of 5"));
        d.tap("Done, next");
        assertTrue(d.screen(), d.shows("Next step.") && d.shows("Step 2 of 5") && d.shows("Save Nexus as a contact"));
        d.tap("Back");
        assertTrue(d.screen(), d.shows("Back one step.") && d.shows("Step 1 of 5"));
        // Three taps from step 1 reach step 4, where the test call has already reported success.
        d.tap("Done, next").tap("Done, next").tap("Done, next");
        assertTrue(d.screen(), d.shows("Step 4 of 5") && d.shows("It works!"));
        d.tap("Finish").tap("Done, next");
        assertTrue(d.screen(), d.shows("You're all set up") && d.shows("Go through the steps again"));
        // The last Done, next ends on the summary, not on a fifth numbered step.
        assertFalse(d.shows("Step 5 of 5"));
    }

    @Test
    public void forwardingCodesOneAtATimeThenAnotherCompany() {
        // Cleared so that Dial the code asks first and Not now can be tapped.
        Dialer.saidNotNow = false;
        Drive d = guideAtStart();
        assertTrue(d.screen(), d.shows("Forward your calls with Northline Mobile") && d.shows("*71 555 555 0142"));
        d.tap("Dial the code").tap("Not now");
        Intent dial = started(d);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The spaces in the shown code are dropped from the tel URI: "*71 555 555 0142" is sent as
        // "*715555550142".
        assertEquals("tel:*715555550142", dial.getData().toString());
        // Soon after the dialer opened, the screen asks whether it worked.
        d.pass(3);
        assertTrue(d.screen(), d.shows("Did it work?"));
        d.tap("Yes");
        assertTrue(d.screen(), d.shows("The code is in"));
        // Yes stores forwardDone as 1.
        assertEquals(1, Lang.p(d.activity).getInt("forwardDone", 0));
        d.tap("Show the codes again");
        assertTrue(d.screen(), d.shows("*71 555 555 0142") && d.shows("Dial the code"));

        // Another company: its code holds a '#', so it goes to the dialer without asking.
        d.tap("Not your phone company?").tap("Bluewave Wireless");
        assertTrue(d.screen(), d.shows("Phone company saved.") && d.shows("Forward your calls with Bluewave Wireless"));
        d.tap("Dial the code");
        // A code with '#' goes through Rules.dialUri, which escapes '#' as %23, as the last
        // assertion of dialerCodePattern shows.
        assertEquals(Rules.dialUri("*21*15555550142#"), started(d).getData().toString());

        // A company without codes: the script to read out, and the number to copy.
        d.tap("Not your phone company?").tap("Another company");
        assertTrue(d.screen(), d.shows("Call your phone company and say:")
                && d.shows("Please forward my calls to (555) 555-0142 when I don't answer"));
        d.tap("Copy the number");
        // The number is shown as (555) 555-0142 but copied in its +1 form.
        assertEquals("+15555550142", clip(d));
        d.tap("Not your phone company?").tap("Northline Mobile");
        assertTrue(d.screen(), d.shows("Forward your calls with Northline Mobile"));
    }

    @Test
    public void numberSavedAsContactOrCopied() {
        Drive d = guideAtStart().tap("Done, next");
        d.tap("Add to contacts");
        Intent add = started(d);
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, add.getType());
        assertEquals("Call screener", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+15555550142", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        d.tap("Copy the number");
        assertEquals("+15555550142", clip(d));
        // No contacts app: a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, a start with no matching app fails, so the toast comes from the
        // app's own error path.
        d.tap("Add to contacts");
        assertEquals("Couldn't open your contacts.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testCallFollowedToFailedThenPassed() throws Exception {
        Drive d = guideAtStart().tap("Done, next").tap("Done, next").tap("Done, next");
        assertTrue(d.screen(), d.shows("Step 4 of 5"));
        // Turned off here and back on in finally, so that the outcome is a failure without
        // affecting other tests.
        Drive.server.testCallsReach(false);
        try {
            d.tap("Test again");
            assertTrue(d.screen(), d.shows("Testing your setup") && d.shows("We're calling your phone now."));
            d.pass(3); // the test call comes in after 2 s; the screen polls every 3 s (the server's setup_poll_seconds)
            assertTrue(d.screen(), d.shows("The test call didn't reach Nexus.") && d.shows("Skip the test"));
            assertFalse(d.shows("We're calling your phone now."));
        } finally {
            Drive.server.testCallsReach(true);
        }
        // Test calls reach again, so this retry ends at It works!.
        d.tap("Call me again");
        assertTrue(d.screen(), d.shows("Testing your setup"));
        d.pass(3);
        assertTrue(d.screen(), d.shows("It works!") && d.shows("Nexus answered!") && d.shows("Finish"));
    }

    @Test
    public void checkupItemsTheTestAndItsButtons() throws Exception {
        Drive d = paired().tap("Start").tap("Am I set up right?");
        assertTrue(d.screen(), d.shows("Your screening number") && d.shows("Calls reach us") && d.shows("This app is connected"));
        // Robolectric grants nothing, so the phone still needs its permissions.
        assertTrue(d.screen(), d.shows("This phone still needs your OK for a few things."));
        Drive.server.testCallsReach(false);
        try {
            d.tap("Run the test");
            assertTrue(d.screen(), d.shows("We're calling your phone now. Don't answer it."));
            // After the failed test call, Refresh shows the forwarding item as not proven.
            d.pass(3).tap("Refresh");
            assertTrue(d.screen(), d.shows("Forwarding not proven"));
            d.tap("Set up forwarding");
            // Set up forwarding opens the forwarding step with the failure shown on it.
            assertTrue(d.screen(), d.shows("Forward your calls with Northline Mobile") && d.shows("The test call didn't reach Nexus."));
        } finally {
            Drive.server.testCallsReach(true);
        }
        d.tap("Call me again");
        d.pass(3);
        assertTrue(d.screen(), d.shows("Nexus answered!"));
        d.tap("Am I set up right?").tap("Finish setup");
        // Finish setup opens the permission walk's first dialog before any system prompt.
        assertTrue("the permission walk asks first", d.activity.dialog != null && d.activity.dialog.isShowing());
    }

    /** Codes the dialer may take: the forms phone companies use, nothing else. */
    @Test
    public void dialerCodePattern() {
        for (String good : new String[] {"*715555550142", "*21*5551234#", "##002#", "#21#", "*73"}) {
            assertTrue(good, Dialer.isForwardingCode(good));
        }
        // A space, ';', '+' and a 'tel:' prefix are all refused, as are "*7" and the long code
        // ending in '#'.
        for (String bad : new String[] {null, "", "*7", "**004*+15555550142#", "tel:*72", "*72 555", "*72;5555550142", "*721234567890123456#"}) {
            assertFalse(String.valueOf(bad), Dialer.isForwardingCode(bad));
        }
        assertTrue(Dialer.canDialItself("*21*5551234"));
        // A trailing '#' is the difference between the two codes, and it stops the app from
        // placing the call itself.
        assertFalse(Dialer.canDialItself("*21*5551234#"));
        assertEquals("tel:%23%2321%23", Rules.dialUri("##21#"));
    }

    /** The call/dial choice: placed when allowed and free of '#', else filled into the dialer; bad codes are not sent. */
    @Test
    public void dialerPlacesFillsOrRefuses() {
        Drive d = new Drive();
        MainActivity a = d.activity;
        LinearLayout box = new LinearLayout(a);
        int[] ran = {0};
        Runnable after = () -> ran[0]++;

        // A bad code starts nothing and skips the callback; its problem goes into the box as one
        // child view.
        Dialer.dial(a, "*72;5555550142", after, box);
        assertNull(started(d));
        assertEquals(0, ran[0]);
        assertEquals(1, box.getChildCount());

        // A '#' code only fills the dialer, but the callback still runs: ran is now 1.
        Dialer.dial(a, "##21#", after, box);
        assertEquals(Intent.ACTION_DIAL, started(d).getAction());
        assertEquals(1, ran[0]);

        Dialer.saidNotNow = true;
        // With Not now remembered and no CALL_PHONE granted, the code is still only filled in: ran
        // is 2.
        Dialer.dial(a, "*725555550142", after, box);
        assertEquals(Intent.ACTION_DIAL, started(d).getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once CALL_PHONE is granted and the code has no '#', the call is placed with ACTION_CALL:
        // ran is 3.
        Dialer.dial(a, "*725555550142", after, box);
        Intent call = started(d);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:*725555550142"), call.getData());
        assertEquals(3, ran[0]);

        // No dialer at all: the problem and a retry in the box.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No dialer at all: a second child with the retry is added and ran stays at 3.
        Dialer.dial(a, "##21#", after, box);
        d.settle();
        assertEquals(2, box.getChildCount());
        assertEquals(3, ran[0]);
        // Reset so that other tests start with the prompt still to be asked.
        Dialer.saidNotNow = false;
    }

    /** The test screen's poll follows the server's setup_poll_seconds within 3 to 60 s, else 6 s. */
    @Test
    public void setupPollBounds() throws Exception {
        // "1" is raised to 3, "120" is cut to 60 and "5" is kept; the quoted "5" and 5.5 are not
        // whole numbers and fall back to 6.
        String[] given = {"1", "120", "5", "\"5\"", "5.5"};
        long[] want = {3, 60, 5, 6, 6};
        for (int i = 0; i < given.length; i++) {
            JSONObject config = new JSONObject("{\"timings\":{\"setup_poll_seconds\":" + given[i] + "}}");
            assertEquals(given[i], want[i], AppConfig.seconds(config, "setup_poll_seconds", AppConfig.SETUP_POLL));
        }
        // A missing key and a null config give the same fallback of 6.
        assertEquals(6, AppConfig.seconds(new JSONObject(), "setup_poll_seconds", AppConfig.SETUP_POLL));
        assertEquals(6, AppConfig.seconds(null, "setup_poll_seconds", AppConfig.SETUP_POLL));
    }
}
