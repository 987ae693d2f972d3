package io.local.screener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The portal pages in the app's web view. Robolectric's WebView loads nothing, so the tests play the
 * WebView's part: they call PortalView's client the way the WebView would and check what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError hostLookup() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    static WebView web(Drive d) {
        return d.activity.portal.web;
    }

    static WebViewClient client(Drive d) {
        return shadowOf(web(d)).getWebViewClient();
    }

    /** The WebView has shown this page: history, then the client's callbacks, as a real one does them. */
    static void loaded(Drive d, String url) {
        WebView web = web(d);
        ShadowWebView shadow = shadowOf(web);
        shadow.pushEntryToHistory(url);
        client(d).onPageStarted(web, url, null);
        client(d).doUpdateVisitedHistory(web, url, false);
        client(d).onPageFinished(web, url);
        // A real WebView keeps the page it is on when its history is cleared.
        if (web.copyBackForwardList().getSize() == 0) shadow.pushEntryToHistory(url);
        d.settle();
    }

    static Intent started(Drive d) {
        return shadowOf(d.activity).getNextStartedActivity();
    }

    @Test
    public void privacyAndTermsInTheWebViewWithBackAndTryAgain() {
        Drive d = SetupTest.paired().tap("Account").tap("Privacy policy");
        String privacy = Drive.server.url() + "/privacy", terms = Drive.server.url() + "/terms";
        assertTrue(d.activity.onWeb);
        assertEquals(View.VISIBLE, web(d).getVisibility());
        assertEquals(privacy, shadowOf(web(d)).getLastLoadedUrl());
        assertNull("not sent to a browser", started(d));
        loaded(d, privacy);

        // A link on the page to another portal page stays in the view; Back walks the web history first.
        assertFalse(client(d).shouldOverrideUrlLoading(web(d), request(terms, true)));
        loaded(d, terms);
        assertEquals(terms, d.activity.portal.heading);
        d.back();
        assertTrue(d.activity.onWeb);
        assertEquals(1, shadowOf(web(d)).getGoBackInvocations());
        d.back();
        assertFalse(d.activity.onWeb);
        assertEquals(View.GONE, web(d).getVisibility());

        d.tap("Terms of service");
        assertTrue(d.activity.onWeb);
        assertEquals(terms, shadowOf(web(d)).getLastLoadedUrl());
        // The load fails: the problem panel, then Try again loads the page once more.
        client(d).onReceivedError(web(d), request(terms, true), hostLookup());
        d.settle();
        assertTrue(d.screen(), d.shows("Try again") && (d.shows("Our server isn't answering") || d.shows("You're offline")));
        assertEquals(View.GONE, web(d).getVisibility());
        web(d).loadUrl("about:blank"); // the WebView's own error page
        d.tap("Try again");
        assertFalse(d.shows("Try again"));
        assertEquals(View.VISIBLE, web(d).getVisibility());
        assertEquals(terms, shadowOf(web(d)).getLastLoadedUrl());
    }

    /** Where each kind of link goes, and which failures count. */
    @Test
    public void linksLeaveByKindAndOnlyMainFrameFailuresCount() {
        Drive d = SetupTest.paired().tap("Account").tap("Privacy policy");
        String portal = Drive.server.url();
        loaded(d, portal + "/privacy");
        WebView web = web(d);
        WebViewClient client = client(d);
        String[][] leaving = {
            {"tel:+15555550100", Intent.ACTION_DIAL, "tel:+15555550100"},
            {"mailto:support@help.example", Intent.ACTION_SENDTO, "mailto:support@help.example"},
            {"sms:+15555550100", Intent.ACTION_SENDTO, "sms:+15555550100"},
            {"https://elsewhere.example/a?open=browser", Intent.ACTION_VIEW, "https://elsewhere.example/a?open=browser"},
            {portal + "/calls?a=1&open=browser#top", Intent.ACTION_VIEW, portal + "/calls?a=1#top"},
            {portal + "/terms?open=browser", Intent.ACTION_VIEW, portal + "/terms"}};
        for (String[] link : leaving) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, request(link[0], true)));
            Intent out = started(d);
            assertEquals(link[0], link[1], out.getAction());
            assertEquals(link[0], link[2], out.getDataString());
            assertTrue(d.activity.onWeb);
        }
        // A frame inside the page is the page's business.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/frame", false)));
        client.onReceivedError(web, request("https://elsewhere.example/frame", false), hostLookup());
        client.onReceivedHttpError(web, request(portal + "/x.png", false), new WebResourceResponse("text/html", "utf-8", 503, "Down", Map.of(), null));
        d.settle();
        assertNull(started(d));
        assertFalse(d.shows("Try again"));

        client.onReceivedHttpError(web, request(portal + "/privacy", true), new WebResourceResponse("text/html", "utf-8", 503, "Down", Map.of(), null));
        d.settle();
        assertTrue(d.screen(), d.shows("Our server isn't answering right now."));
        d.tap("Try again");

        // Landing on the sign-in page: one fresh ticket, and a second time soon after asks the person.
        assertTrue(client.shouldOverrideUrlLoading(web, request(portal + "/", true)));
        d.settle();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(portal + "/app/enter?ticket="));
        loaded(d, shadowOf(web).getLastLoadedUrl());
        assertEquals(portal + "/privacy", d.activity.portal.heading);
        assertTrue(client.shouldOverrideUrlLoading(web, request(portal + "/?next=%2Fcalls", true)));
        d.settle();
        assertTrue(d.screen(), d.shows("Please sign in again."));
        d.tap("Open in browser");
        assertEquals(portal + "/privacy", started(d).getDataString());

        // The portal's home is the app's own Home.
        assertTrue(client.shouldOverrideUrlLoading(web, request(portal + "/portal", true)));
        d.settle();
        assertFalse(d.activity.onWeb);
        assertEquals(0, d.activity.tab);
    }
}
