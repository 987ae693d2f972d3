/*
 * Unit tests of Rules' static parsing and checking functions. They cover pairing codes turned into
 * Enrollment records, forwarding records and their fingerprint, phone formatting, id filtering and
 * spam-report bodies, setup completeness, portal and screener address checks, the connect token
 * pattern, spool trimming, language mapping and dial URIs. Most tests only feed values in and
 * compare results. The only shared state is the test server that portal() starts once for the
 * class, because Rules.PORTAL comes from a setting read once.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pure rules the jobs rest on: pairing codes, forwarding records, numbers, ids, addresses and setup steps. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @BeforeClass
    public static void portal() {
        // The portal is a setting read once, so the server is in place before Rules is first read.
        Drive.server();
    }

    /**
     * Builds a pairing code as a JSON string with four fields; the portal is always Rules.PORTAL,
     * so callers vary only the url, number and key.
     */
    static String code(String url, String number, String key) throws JSONException {
        return new JSONObject().put("url", url).put("number", number).put("portal", Rules.PORTAL).put("key", key).toString();
    }

    @Test
    public void pairingCodeNeedsScreenerAddressFullNumberAndKey() throws Exception {
        Rules.Enrollment e = Rules.parseCode(code(Rules.PORTAL + "/screener", "+15555550123", "k1"));
        assertEquals(Rules.PORTAL + "/screener", e.url);
        assertEquals("+15555550123", e.number);
        assertEquals("k1", e.key);
        assertEquals(Rules.PORTAL, e.portal);
        // Each null case changes one field of the valid code: a url on another host, a number
        // without the leading plus sign, an empty key. Text that isn't JSON throws instead of
        // returning null.
        assertNull(Rules.parseCode(code("https://evil.example/screener", "+15555550123", "k1")));
        assertNull(Rules.parseCode(code(Rules.PORTAL + "/screener", "5555550123", "k1")));
        assertNull(Rules.parseCode(code(Rules.PORTAL + "/screener", "+15555550123", "")));
        assertThrows(JSONException.class, () -> Rules.parseCode("not json"));
    }

    @Test
    public void forwardingRecordNeedsFullNumberAndDialableCodes() throws Exception {
        // A valid record: a number with a leading plus sign and two steps, each with a description
        // and a code made of digits, asterisks and a hash.
        JSONObject data = new JSONObject("{\"number\":\"+15555550100\",\"steps\":["
                + "{\"what\":\"Busy\",\"code\":\"*9015555550100\"},{\"what\":\"No answer\",\"code\":\"**61*15555550100#\"}]}");
        Rules.Forwarding f = Rules.parseForwarding(data);
        assertEquals("+15555550100", f.number);
        assertEquals(2, f.steps.size());
        assertEquals("No answer", f.steps.get(1).what);
        assertEquals("**61*15555550100#", f.steps.get(1).code);
        // The progress is reset when the codes change, not when a description does.
        String before = f.fingerprint();
        data.getJSONArray("steps").getJSONObject(0).put("what", "When busy");
        assertEquals(before, Rules.parseForwarding(data).fingerprint());
        data.getJSONArray("steps").getJSONObject(0).put("code", "*9015555550199");
        assertFalse(before.equals(Rules.parseForwarding(data).fingerprint()));

        // One step with spaces and words in its code makes parseForwarding return null for the
        // whole record, not just drop that step.
        data.getJSONArray("steps").getJSONObject(1).put("code", "*61 then call");
        assertNull(Rules.parseForwarding(data));
        // A number without a plus sign, a record with no steps array and a null record are all
        // rejected with null.
        assertNull(Rules.parseForwarding(new JSONObject("{\"number\":\"555\",\"steps\":[]}")));
        assertNull(Rules.parseForwarding(new JSONObject("{\"number\":\"+15555550100\"}")));
        assertNull(Rules.parseForwarding(null));
    }

    @Test
    public void prettyPhoneFormatsNorthAmericanNumbersOnly() {
        // A +1 number and one already formatted give the same result; a number with another
        // country code comes back unchanged, and null gives an empty string.
        assertEquals("(555) 555-0123", Rules.prettyPhone("+15555550123"));
        assertEquals("(555) 555-0123", Rules.prettyPhone("(555) 555-0123"));
        assertEquals("+445555550123", Rules.prettyPhone("+445555550123"));
        assertEquals("", Rules.prettyPhone(null));
    }

    @Test
    public void idsAndSpamBodyTakeOnlySafeIds() throws Exception {
        assertEquals("CA12ab", Rules.callId("CA12ab"));
        // Ids with characters outside letters and digits, such as slashes, dots or a space, become
        // an empty string, as does null.
        assertEquals("", Rules.callId("../calls"));
        assertEquals("", Rules.callId(null));
        assertEquals("", Rules.voicemailId("VM 1"));
        assertEquals("VM1", Rules.voicemailId("VM1"));

        // spamBody uses the call id when the voicemail id is blank and the voicemail id when one
        // is given, even if the call id is unusable. With neither usable it returns null.
        JSONObject call = Rules.spamBody("CA1", "");
        assertEquals("CA1", call.getString("call_id"));
        assertEquals("spam", call.getString("should"));
        assertFalse(call.has("voicemail_id"));
        JSONObject mail = Rules.spamBody("a/b", "VM1");
        assertEquals("VM1", mail.getString("voicemail_id"));
        assertFalse(mail.has("call_id"));
        assertNull(Rules.spamBody("a/b", null));
    }

    @Test
    public void setupIsFinishedOnlyWhenEveryStepAndForwardingAreDone() {
        Rules.Forwarding f = new Rules.Forwarding("+15555550100",
                List.of(new Rules.ForwardStep("a", "*901"), new Rules.ForwardStep("b", "*611")));
        // With no forwarding record the result is the third argument. A record with no steps is
        // never done, even with a count of 3. The two-step record counts as done only once both
        // steps are done: 1 gives false, 2 gives true.
        assertFalse(Rules.forwardingDone(null, 0, false));
        assertTrue(Rules.forwardingDone(null, 0, true));
        assertFalse(Rules.forwardingDone(new Rules.Forwarding("+15555550100", List.of()), 3, false));
        assertFalse(Rules.forwardingDone(f, 1, false));
        assertTrue(Rules.forwardingDone(f, 2, false));

        Rules.Setup s = new Rules.Setup();
        s.contacts = s.callLog = s.role = s.alerts = true;
        s.forwarding = f;
        s.forwardDone = 2;
        assertTrue(Rules.setupFinished(s));
        // Asking about the battery adds a step: once batteryAsked is set, setup is finished only
        // when battery is also true.
        s.batteryAsked = true;
        assertFalse(Rules.setupFinished(s));
        s.battery = true;
        assertTrue(Rules.setupFinished(s));
        s.forwardDone = 1;
        assertFalse(Rules.setupFinished(s));
        s.forwardDone = 2;
        // Each pass clears exactly one of the four flags, for example i = 0 clears only contacts,
        // so each flag alone must block completion.
        for (int i = 0; i < 4; i++) {
            s.contacts = i != 0;
            s.callLog = i != 1;
            s.role = i != 2;
            s.alerts = i != 3;
            assertFalse("step " + i, Rules.setupFinished(s));
        }
    }

    @Test
    public void portalAddressesAreTheConfiguredOriginAndNothingLooser() {
        String p = Rules.PORTAL;
        // pageOf keeps the path and query of a portal address and drops the fragment; the bare
        // origin maps to "/".
        assertEquals("/calls?show=all", Rules.pageOf(p + "/calls?show=all#top"));
        assertEquals("/", Rules.pageOf(p));
        // Each null case differs from the portal origin in one part: a user-info trick, a longer
        // host name, another scheme, another port, a user name.
        assertNull(Rules.pageOf(p + "@evil.example/calls"));
        assertNull(Rules.pageOf(p + ".evil.example/calls"));
        assertNull(Rules.pageOf(p.replaceFirst("^https?:", "ftp:") + "/calls"));
        // The regex strips the port off the portal address, and ":1" then puts a different port in
        // its place.
        assertNull(Rules.pageOf(p.replaceFirst(":(\\d+)$", "") + ":1/calls"));
        assertNull(Rules.pageOf(p.replaceFirst("//", "//user@") + "/calls"));
        assertTrue(Rules.isPortal(p + "/account"));
        assertFalse(Rules.isPortal("https://evil.example/account"));

        // Accepted screener addresses use https on the named host or a subdomain of twil.io. An
        // http address, a longer host name, a look-alike host, an explicit port and a query string
        // are each refused.
        assertTrue(Rules.screenerAddress("https://calls.screener.example"));
        assertTrue(Rules.screenerAddress("https://abc-1234.twil.io"));
        assertFalse(Rules.screenerAddress("http://abc-1234.twil.io"));
        assertFalse(Rules.screenerAddress("https://abc.twil.io.evil.example"));
        assertFalse(Rules.screenerAddress("https://eviltwil.io"));
        assertFalse(Rules.screenerAddress("https://abc.twil.io:8443"));
        assertFalse(Rules.screenerAddress("https://abc.twil.io?next=x"));
        assertFalse(Rules.screenerAddress("https://calls.screener.example.evil.example"));
        assertTrue(Rules.screenerAddress(p + "/screener"));
        assertFalse(Rules.screenerAddress(p + "@evil.example/screener"));
        // The local portal counts only while it is configured.
        String set = System.clearProperty("screener.portal");
        try {
            assertFalse(Rules.screenerAddress(p + "/screener"));
        } finally {
            System.setProperty("screener.portal", set);
        }
    }

    @Test
    public void tokensSpoolsLanguagesAndDialCodes() {
        // t32 is 32 characters drawn from letters, digits, underscore and hyphen.
        String t32 = "Ab_-012345678901234567890123456789".substring(0, 32);
        // The pattern accepts 32 and 64 characters and rejects 31 and 65; a slash makes an
        // otherwise valid 32-character token fail.
        assertTrue(Rules.CONNECT_TOKEN.matcher(t32).matches());
        assertTrue(Rules.CONNECT_TOKEN.matcher(t32 + t32).matches());
        assertFalse(Rules.CONNECT_TOKEN.matcher(t32.substring(1)).matches());
        assertFalse(Rules.CONNECT_TOKEN.matcher(t32 + t32 + "a").matches());
        assertFalse(Rules.CONNECT_TOKEN.matcher(t32.substring(1) + "/").matches());

        // dropFirst removes that many leading elements of a JSON array; input that isn't an array
        // gives "[]".
        assertEquals("[{\"b\":2},3]", Rules.dropFirst(1, "[{\"a\":1},{\"b\":2},3]"));
        assertEquals("[]", Rules.dropFirst(1, "{\"a\":1}"));

        // accountLanguage lowercases the part before a hyphen or underscore and keeps it only if
        // it is es or en; any other language, or null, gives an empty string.
        assertEquals("es", Rules.accountLanguage("ES-mx"));
        assertEquals("en", Rules.accountLanguage("en_US"));
        assertEquals("", Rules.accountLanguage("fr"));
        assertEquals("", Rules.accountLanguage(null));

        // The hash is percent-encoded as %23 in the tel URI, while the asterisks stay as they are.
        assertEquals("tel:**61*15555550100%23", Rules.dialUri("**61*15555550100#"));
    }
}
