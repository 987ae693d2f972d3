/*
 * Robolectric tests that drive the app through Drive, which types into fields, taps labelled
 * views, reads the screen and reaches a local test server as Drive.server. Each test pairs with a
 * code taken from that server and checks what Home shows, which intents start and which
 * preferences and session values change. Tests that alter the server (a failing endpoint, a
 * notice, a minimum version, a published build) undo it in a finally block, so an assertion
 * failure still leaves the server in its default state for the next test. home() calls the
 * server's home endpoint directly to see whether a token is still accepted.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** Home when connected, its cards, notices and updates, turn-off codes, ended and replaced states, sign out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Runs before each test, calling Drive.server() before Drive.freshProcess().
     */
    @Before
    public void fresh() {
        Drive.server();
        Drive.freshProcess();
    }

    /**
     * The null label picks the field to type into without naming it. The result is whatever screen
     * Connect leads to; after a good code that is the hand-off, which callers leave with "Later"
     * to reach Home.
     */
    static Drive paired(String code) {
        return new Drive().type(null, code).tap("Connect");
    }

    /**
     * Robolectric hands back each recorded activity start once, so every call consumes one intent
     * and returns null when nothing was started.
     */
    static Intent started(Drive d) {
        return shadowOf(d.activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsTheConnectionItsCardsAndTheHealthLine() {
        Drive d = paired(Drive.server.newPairingCode());
        // Right after pairing: the hand-off, whose Start opens the setup guide.
        assertTrue(d.screen(), d.shows("You're connected!"));
        // Start puts the setup guide up as an overlay; after Back the hand-off is still there, so
        // opening the guide does not dismiss it.
        d.tap("Start");
        assertTrue(d.activity.overlay instanceof SetupScreen);
        d.back();
        assertTrue(d.screen(), d.shows("You're connected!"));
        // Later clears the "handoff" preference, which keeps the hand-off from showing again.
        d.tap("Later");
        assertFalse(Lang.p(d.activity).contains("handoff"));
        assertTrue(d.screen(), d.shows("Connected to (555) 555-0123."));
        assertTrue(d.screen(), d.shows("✓ Nexus is working"));
        assertTrue(d.screen(), d.shows("! Contacts: not allowed"));
        assertTrue(d.screen(), d.shows("Call forwarding: on"));
        // The cards from /home: the status, the month's numbers and the screening number.
        assertTrue(d.screen(), d.shows("Nexus is looking after your calls"));
        assertTrue(d.screen(), d.shows("Last 30 days"));
        assertTrue(d.screen(), d.shows("(555) 555-0142"));
        assertTrue(d.screen(), d.shows("Calls and messages are kept for 90 days."));
        d.tap("Am I set up right?");
        assertTrue(d.activity.overlay instanceof CheckupScreen);
        d.back();
        d.tap("Finish setup");
        assertTrue(d.activity.overlay instanceof SetupScreen);
    }

    @Test
    public void homeCardsThatFailToLoadOfferTryAgain() {
        Drive d = paired(Drive.server.newPairingCode()).tap("Later");
        // The "home" endpoint now fails. The finally block turns this off even if an assertion
        // fails, because the server is shared with later tests.
        Drive.server.down("home");
        try {
            // Tapping Home again loads the cards afresh.
            d.tap("Home");
            assertTrue(d.screen(), d.shows("We're having trouble right now."));
            assertFalse(d.screen(), d.shows("Last 30 days"));
            // The connection line still shows while the cards fail, so it does not come from the
            // /home reply.
            assertTrue(d.screen(), d.shows("Connected to (555) 555-0123."));
        } finally {
            Drive.server.down(null);
        }
        // This runs after the server is back up, so Try again's reload succeeds and the error line
        // goes away.
        d.tap("Try again");
        assertFalse(d.screen(), d.shows("We're having trouble right now."));
        assertTrue(d.screen(), d.shows("Last 30 days"));
    }

    @Test
    public void noticesHideForGoodAndUpdatesAreOffered() throws Exception {
        // The expiry is in seconds since the epoch: the current time divided by 1000, plus 3600,
        // one hour ahead.
        Drive.server.notice("a1", "Calls may be slow tonight.", "warning", System.currentTimeMillis() / 1000 + 3600);
        Drive.server.minVersion(2);
        try {
            Drive d = new Drive();
            assertTrue(d.screen(), d.shows("Important"));
            assertTrue(d.screen(), d.shows("Calls may be slow tonight."));
            // This build is too old; with no portal known yet there is nothing to download.
            assertTrue(d.screen(), d.shows("Please update the app"));
            // find returns null when no view carries that label.
            assertNull(d.find("Download the update"));
            d.tap("Hide");
            assertFalse(d.screen(), d.shows("Calls may be slow tonight."));

            // Publishing build 5 and pairing afterwards gives the app a portal address, which the
            // download link is built from.
            Drive.server.publish(5);
            d.type(null, Drive.server.newPairingCode()).tap("Connect").tap("Later");
            // A newer build is known: its line takes the card's place.
            assertTrue(d.screen(), d.shows("Version build 5 is ready to download."));
            assertFalse(d.screen(), d.shows("Please update the app"));
            d.tap("Download the update");
            Intent view = started(d);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Drive.server.url() + "/download", view.getDataString());
            NotificationManager notes = d.activity.getSystemService(NotificationManager.class);
            // The test only checks that a notification with id 40 was posted.
            assertNotNull(shadowOf(notes).getNotification(40));

            // A hidden notice stays hidden after the app starts again.
            d = LaunchTest.relaunch(d, new Intent(Intent.ACTION_MAIN));
            assertTrue(d.screen(), d.shows("Connected to"));
            assertFalse(d.screen(), d.shows("Calls may be slow tonight."));
        } finally {
            // These calls restore the notice, minimum version and published build to what the
            // other tests expect.
            Drive.server.notice(null, null, null, 0);
            Drive.server.minVersion(1);
            Drive.server.publish(0);
        }
    }

    @Test
    public void endedServiceShowsTheTurnOffCodes() {
        // A member code is needed here, because the following steps go through the account
        // deletion flow.
        Drive d = paired(Drive.server.newMemberPairingCode()).tap("Later");
        // The member deletes the account in the app.
        d.tap("Account").tap("Delete my account").tap("Skip this step");
        // The first Delete my account after the password and the second one tap through two
        // screens before Done.
        d.type("Password", server.Server.PASSWORD).tap("Delete my account").tap("Delete my account").tap("Done");
        assertTrue(d.screen(), d.shows("Your Nexus service has ended."));
        assertFalse(d.activity.tabsOn);
        assertEquals(View.GONE, d.activity.tabBar.getVisibility());
        assertTrue(d.screen(), d.shows("Turn off call forwarding now"));
        assertTrue(d.screen(), d.shows("*73"));
        d.tap("Dial this code");
        Intent dial = started(d);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected data is built with the same Uri.encode as a dialer URI, so the comparison
        // does not depend on how '*' is escaped.
        assertEquals("tel:" + Uri.encode("*73"), dial.getDataString());
        d.tap("Hide these codes");
        assertFalse(d.screen(), d.shows("Turn off call forwarding now"));
        // Hiding the codes removes the "offCodes" preference, so they are gone for good and not
        // just hidden from view.
        assertFalse(Lang.p(d.activity).contains("offCodes"));
        assertTrue(d.screen(), d.shows("Your Nexus service has ended."));
        assertTrue(d.screen(), d.shows("Sign out"));
    }

    @Test
    public void aReplacedKeyTurnsTheTabsOffUntilANewPairing() {
        Drive d = paired(Drive.server.newPairingCode()).tap("Later");
        assertTrue(d.activity.tabsOn);
        // Another phone is paired with the same account.
        Drive.server.newPairingCode();
        d.tap("Home");
        assertTrue(d.screen(), d.shows("another phone or a new code took its place"));
        assertTrue(d.screen(), d.shows("! Nexus can't be reached right now"));
        assertFalse(d.activity.tabsOn);
        assertEquals(View.GONE, d.activity.tabBar.getVisibility());
        // The session token is reset to the empty string, not null.
        assertEquals("", Session.token(d.activity));
        d.tap("Open the website");
        assertEquals(Drive.server.url(), started(d).getDataString());
        // The first Paste a new code only asks for confirmation; Stay signed in leaves the
        // replaced state on screen.
        d.tap("Paste a new code");
        assertTrue(d.screen(), d.shows("Sign out?"));
        d.tap("Stay signed in");
        assertTrue(d.screen(), d.shows("Paste a new code"));
        // Signing out unpairs the phone, so the home asks for a new code.
        d.tap("Paste a new code").tap("Sign out");
        assertTrue(d.screen(), d.shows("Or paste the code from the website:") && !d.shows("Paste a new code"));
        // A new link from the website pairs again.
        d.open(new Intent(Intent.ACTION_VIEW, Uri.parse("nexus-screener://connect?t=" + Drive.server.newLinkToken())));
        assertTrue(d.screen(), d.shows("You're connected!"));
        // Pairing again clears the "keyReplaced" flag, which is what turns the tabs back on.
        assertFalse(Lang.p(d.activity).getBoolean("keyReplaced", false));
        assertTrue(d.activity.tabsOn);
    }

    @Test
    public void signOutEndsTheMemberSessionAndUnpairsThePhone() throws Exception {
        Drive d = paired(Drive.server.newPairingCode()).tap("Later");
        String token = Session.token(d.activity);
        assertFalse(token.isEmpty());
        d.tap("Sign out");
        assertTrue(d.screen(), d.shows("Sign out?"));
        d.tap("Stay signed in");
        assertEquals(token, Session.token(d.activity));
        // The server answers 200 for this token, so staying signed in did not end the session.
        assertEquals(200, home(token));

        d.tap("Sign out").tap("Sign out");
        assertEquals("", Session.token(d.activity));
        // Signing out drops the cached Home cards, and the server now refuses the old token with
        // 401.
        assertNull(HomeCards.last);
        assertEquals(401, home(token));
        // The home is redrawn unpaired, without the tabs.
        assertFalse(Lang.connected(d.activity));
        assertFalse(d.activity.tabsOn);
        assertTrue(d.screen(), d.shows("Or paste the code from the website:") && !d.shows("Sign out"));
    }

    /**
     * Sends a request with the token as a Bearer header and returns only the status code. A 401
     * comes back as a code, not an exception; the connection is closed in finally either way.
     */
    static int home(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Drive.server.url() + "/app/api/v1/home").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
