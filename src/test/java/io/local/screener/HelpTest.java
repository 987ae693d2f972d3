/*
 * Checks the help and support entry points: the built-in help line and links before pairing, the
 * FAQ, the server's help line after pairing, and the filtering of a remote config's support links
 * and of a stored help href. Each tap is judged by the intent the activity starts, read off the
 * Robolectric shadow, so no mail, dialer or texting app is needed. The second test swaps
 * AppConfig's cached config in place and puts it back in a finally block, because that static
 * state outlives the test.
 */
package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help and support, through the phone's own mail, text and dialer apps. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    static Intent started(Drive d) {
        // Pops the next intent the activity started, or null if none was started since the last
        // read.
        return shadowOf(d.activity).getNextStartedActivity();
    }

    @Test
    public void supportLinksHelpLineAndFaq() {
        Drive d = new Drive();
        assertTrue(d.screen(), d.shows("Need help? We answer within a day."));
        // Each row holds a link's label, the expected intent action and the expected data URI. The
        // call link only opens the dialer with ACTION_DIAL, while mail and text use ACTION_SENDTO.
        String[][] links = {{"Email us", Intent.ACTION_SENDTO, "mailto:support@help.example"},
            {"Call us", Intent.ACTION_DIAL, "tel:+15555550100"}, {"Text us", Intent.ACTION_SENDTO, "sms:+15555550100"}};
        for (String[] link : links) {
            d.tap(link[0]);
            Intent out = started(d);
            // The label is the assert message, so a failing row is named.
            assertEquals(link[0], link[1], out.getAction());
            assertEquals(link[0], link[2], out.getDataString());
        }
        d.tap("Questions and answers");
        assertTrue(d.screen(), d.shows("Will my phone still ring?"));
        // The answer stays hidden until its question is tapped.
        assertFalse(d.shows("only missed calls go to the screener"));
        d.tap("Will my phone still ring?");
        assertTrue(d.screen(), d.shows("Yes. Calls you answer ring as always; only missed calls go to the screener."));

        // Paired, the help line is the server's, and it writes to the address it names.
        d.type(null, Drive.server.newPairingCode()).tap("Connect");
        d.tap("Need help? Questions? Write to us.");
        Intent mail = started(d);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@help.example", mail.getDataString());
    }

    /** Remote support links are kept only when the href fits its kind, one of each kind; calls only dial. */
    @Test
    public void supportLinksAndHelpHrefChecks() throws Exception {
        Drive d = new Drive();
        // Saved so that the finally block can restore both the cached config and its language.
        JSONObject saved = AppConfig.cached;
        String savedLang = AppConfig.cachedLang;
        try {
            AppConfig.cached = new JSONObject("{\"version\":\"abc\",\"support\":{\"links\":["
                    + "{\"kind\":\"email\",\"href\":\"mailto:help@screen.example\"},"
                    + "{\"kind\":\"email\",\"href\":\"mailto:second@screen.example\"},"
                    + "{\"kind\":\"call\",\"href\":\"sms:+15555550111\"},"
                    + "{\"kind\":\"call\",\"href\":\"tel:5550111\"},"
                    + "{\"kind\":\"text\",\"href\":\"javascript:alert(1)\"},"
                    + "{\"kind\":\"text\",\"href\":\"sms:+15555550111?body=hi\"},"
                    + "{\"kind\":\"web\",\"href\":\"mailto:web@screen.example\"},"
                    + "{\"kind\":\"call\",\"href\":\"tel:+15555550111\"}]}}");
            // The cached language is set to the activity's own, alongside the config.
            AppConfig.cachedLang = Lang.of(d.activity);
            LinearLayout row = AppContent.supportLinks(d.activity);
            // Of the eight entries only two survive. The first email is kept and the second is
            // dropped as a repeat of its kind. The last call, a tel href with a plus number, is
            // kept, while the sms href and the shorter tel number under call are not. Both text
            // hrefs and the web entry with a mail href are turned down.
            assertEquals(2, row.getChildCount());
            assertEquals("Email us", ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals("Call us", ((TextView) row.getChildAt(1)).getText().toString());
            // Tapping the call button must dial, not call, with the href unchanged.
            row.getChildAt(1).performClick();
            Intent call = started(d);
            assertEquals(Intent.ACTION_DIAL, call.getAction());
            assertEquals("tel:+15555550111", call.getDataString());

            AppConfig.cached = new JSONObject("{\"version\":\"abc\",\"support\":{\"links\":\"mailto:help@screen.example\"}}");
            // A config whose links value is a string instead of an array yields null, so no row is
            // shown at all.
            assertNull("a loaded config without usable links shows none", AppContent.supportLinks(d.activity));
            AppConfig.cached = null;
            // With no config loaded, the built-in email, call and text links return.
            assertEquals("without a config, the built-in three", 3, AppContent.supportLinks(d.activity).getChildCount());
        } finally {
            AppConfig.cached = saved;
            AppConfig.cachedLang = savedLang;
        }

        // The help line's href is sent with SENDTO, so only a mail or a text address makes it tappable.
        for (String href : new String[] {"sms:+15555550100", "tel:+15555550100", "mailto:a@b.example?cc=c@d.example", "https://help.example"}) {
            // commit writes synchronously, so show() rebuilds the home screen with this href.
            Lang.p(d.activity).edit().putString("helpHref", href).commit();
            d.activity.show();
            d.settle();
            boolean tappable = d.find("Need help? We answer within a day.").hasOnClickListeners();
            // Of the four, only the sms href comes out tappable. tel is not a SENDTO address, and
            // the mailto carrying a cc query and the https link are turned down as well.
            assertEquals(href, href.startsWith("sms:"), tappable);
        }
    }
}
