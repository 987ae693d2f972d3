/*
 * Tests pairing from a fresh start by both routes: a nexus-screener deep link whose token the
 * server redeems, and a pasted Base64 code that MainActivity.decode turns into url, number, portal
 * and key. For each failure the tests check the message shown, where it appears and whether Try
 * again is offered. After a good pairing they check the connected state, the stored number and
 * URL, the hand-off flag, and that the stored "key" preference does not contain the plain key.
 * linkProblem is also called directly with made-up statuses, so its screens can be checked without
 * the server producing them.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing this phone from a website link or a pasted code, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before
    public void fresh() {
        Drive.server();
        Drive.freshProcess();
    }

    /**
     * Wraps a URI the way a browser delivers it: an ACTION_VIEW intent with that URI as its data.
     */
    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void linkFromTheWebsitePairsOnceAndBadLinksSayWhy() {
        // Started by a link that is not a connect link with a well-formed token.
        Drive d = new Drive(link("nexus-screener://connect?t=short"));
        assertTrue(d.screen(), d.shows("That code doesn't look right"));
        d.tap("OK");
        // The token is 32 well-formed characters, but the host is not connect, so this link is
        // refused as well.
        d.open(link("nexus-screener://elsewhere?t=" + "a".repeat(32)));
        assertTrue(d.screen(), d.shows("That code doesn't look right"));
        d.tap("OK");
        assertFalse(Lang.connected(d.activity));

        String token = Drive.server.newLinkToken();
        d.open(link("nexus-screener://connect?t=" + token));
        assertTrue(d.screen(), d.shows("You're connected!"));
        assertTrue(Lang.connected(d.activity));
        assertEquals("+15555550123", Lang.p(d.activity).getString("number", ""));
        // The key is kept sealed, never as the plain key.
        assertFalse(Lang.key(d.activity).isEmpty());
        assertFalse(Lang.p(d.activity).getString("key", "").contains(Lang.key(d.activity)));
        assertTrue(Lang.p(d.activity).getBoolean("handoff", false));

        // The website's token works once.
        d.open(link("nexus-screener://connect?t=" + token));
        assertTrue(d.screen(), d.shows("This link was already used or has expired"));
        d.tap("OK");
        assertTrue(d.screen(), d.shows("You're connected!"));
    }

    @Test
    public void linkProblemsByStatusAndTryAgainReusesTheToken() {
        Drive d = new Drive();
        // A 429 reply shows a too-many-tries message. The token "x" is never sent, since only the
        // status picks the message.
        d.activity.linkProblem("x", new Api.LinkReply(429, null));
        d.settle();
        assertTrue(d.screen(), d.shows("Too many tries"));
        d.tap("OK");

        // No answer at all: the same link can be tried again.
        String token = Drive.server.newLinkToken();
        // Status 0 stands for no reply. Try again sends the same token again, and because the
        // server never used it, pairing succeeds.
        d.activity.linkProblem(token, new Api.LinkReply(0, null));
        d.settle();
        assertTrue(d.screen(), d.shows("We couldn't reach the server"));
        d.tap("Try again");
        assertTrue(d.screen(), d.shows("You're connected!"));
    }

    @Test
    public void pastedCodePairsEvenWhenWrappedAcrossLines() {
        Drive d = new Drive();
        String code = Drive.server.newPairingCode();
        // The code is cut at 40 and 90 and padded with spaces, newlines and a tab, as a pasted
        // code wrapped across lines would be. Connect succeeds, so all of this whitespace is
        // removed before decoding.
        d.type("Paste your code here", " " + code.substring(0, 40) + "\n" + code.substring(40, 90) + " \n\t" + code.substring(90) + "\n");
        d.tap("Connect");
        assertTrue(d.screen(), d.shows("You're connected!"));
        assertTrue(Lang.connected(d.activity));
        assertTrue(d.activity.tabsOn);
        assertEquals(Drive.server.url() + "/screener", Lang.url(d.activity));
    }

    @Test
    public void pastedCodeProblemsShowUnderTheField() throws Exception {
        Drive d = new Drive();
        // An empty field gets the same malformed-code message as nonsense text, and neither offers
        // Try again.
        d.tap("Connect");
        assertTrue(d.screen(), d.shows("That code doesn't look right"));
        d.type("Paste your code here", "hello there");
        d.tap("Connect");
        assertTrue(d.screen(), d.shows("That code doesn't look right"));
        assertNull(d.find("Try again"));

        // Well formed, but a key the server does not know: checked, refused, and kept for Try again.
        String text = new org.json.JSONObject().put("url", Drive.server.url() + "/screener").put("number", "+15555550123")
                .put("portal", Drive.server.url()).put("key", "not-a-key").toString();
        // The payload is encoded exactly like a real code (URL-safe, no padding, no line wrap), so
        // it gets past decoding and the server is the one that refuses the key.
        String wrong = android.util.Base64.encodeToString(text.getBytes("UTF-8"),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        d.type("Paste your code here", wrong);
        d.tap("Connect");
        assertTrue(d.screen(), d.shows("That code didn't work"));
        // Try again sends the same code again, gets the same refusal and stays unpaired.
        d.tap("Try again");
        assertTrue(d.screen(), d.shows("That code didn't work"));
        assertFalse(Lang.connected(d.activity));
    }

    @Test
    public void decodeTakesOnlyUrlSafeCodes() throws Exception {
        // The key's characters are there to make standard Base64 use '+' or '/', which the check
        // further down confirms.
        String text = "{\"url\":\"" + Rules.PORTAL + "/screener\",\"number\":\"+15555550123\",\"portal\":\"p\",\"key\":\"k???~~~>>>\"}";
        String safe = android.util.Base64.encodeToString(text.getBytes("UTF-8"),
                android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        assertEquals("k???~~~>>>", MainActivity.decode(safe).key);
        // Whitespace is dropped before decoding, so a code broken at the ninth character still
        // yields the key.
        assertEquals("k???~~~>>>", MainActivity.decode(" " + safe.substring(0, 9) + "\r\n" + safe.substring(9) + " ").key);
        String plain = android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        assertTrue(plain.contains("+") || plain.contains("/"));
        // Standard Base64 with '+' or '/' gives null, not an exception; null and empty input give
        // null too.
        assertNull(MainActivity.decode(plain));
        assertNull(MainActivity.decode(null));
        assertNull(MainActivity.decode(""));
    }
}
