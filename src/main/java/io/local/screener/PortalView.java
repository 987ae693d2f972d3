package io.local.screener;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

// The portal inside the app. Its own pages stay in the web view; everything else, and what goes
// wrong with a load, is handed to the host. The problem panel and the progress bar are the host's.
public final class PortalView {
    /* What the host does for the view. */
    public interface Host {
        void failed(boolean serverSide);

        void resign(String heading);

        void route(int kind, String address);
    }

    /* Where a link leads. The host is given the ordinal plus one; STAY and SIGN_IN stay here. */
    enum Go { STAY, HOME, SIGN_IN, OUTSIDE, DIAL, SEND }

    public final MainActivity activity;
    public final Host host;
    /* Throws a RuntimeException when the phone has no WebView; the caller reports it. */
    public final WebView web;
    /* True while the host stops or hides the view on purpose; errors then are not failures. */
    public boolean stopping;
    /* The portal page the view is on, or was asked for; the sign-in page at first. */
    public String heading = Rules.PORTAL;

    public PortalView(MainActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        web = new WebView(activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (stopping || !activity.onWeb) return;
                activity.bar.setProgress(progress);
                activity.bar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        applyLook(activity.getResources().getConfiguration());
    }

    public final void show(boolean on) {
        web.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /* Night mode and text size follow the system without recreating the view. */
    public final void applyLook(Configuration config) {
        WebSettings settings = web.getSettings();
        settings.setTextZoom(Math.round(config.fontScale * 100));
        // From API 33 the platform ignores this and the page follows the theme instead.
        settings.setForceDark((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        web.setBackgroundColor(activity.getColor(R.color.nx_bg));
    }

    /* The portal's front page is its sign-in, /portal is the home the app has natively, and a
     * portal link with open=browser is meant for the browser. */
    static Go go(String address) {
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("tel")) return Go.DIAL;
        if (scheme.equals("mailto") || scheme.equals("sms") || scheme.equals("smsto")) return Go.SEND;
        String page = Rules.pageOf(address);
        if (page == null || "browser".equals(uri.getQueryParameter("open"))) return Go.OUTSIDE;
        if (page.equals("/") || page.startsWith("/?")) return Go.SIGN_IN;
        if (page.equals("/portal")) return Go.HOME;
        return Go.STAY;
    }

    /* The ticket exchange under /app/ is never kept as the page: a new sign-in goes to its target. */
    final void at(String address) {
        if (go(address) == Go.STAY && !address.startsWith(Rules.PORTAL + "/app/")) heading = address;
    }

    final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) return false;
            String address = request.getUrl().toString();
            Go go = go(address);
            if (go == Go.STAY) return false;
            if (stopping) return true;
            // Landing on the sign-in page means the session is gone: the host signs in again.
            if (go == Go.SIGN_IN) host.resign(heading);
            else host.route(go.ordinal() + 1, address);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String address, Bitmap favicon) {
            at(address);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String address, boolean reload) {
            at(address);
        }

        @Override
        public void onPageFinished(WebView view, String address) {
            // After a fresh load or a ticket, Back must not return to the page before it.
            if (stopping || !activity.clearOnFinish) return;
            activity.clearOnFinish = false;
            view.clearHistory();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!stopping && request.isForMainFrame()) host.failed(false);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (stopping || !request.isForMainFrame()) return;
            int status = response.getStatusCode();
            // As with the ticket reply: 401 asks for a new sign-in, 429 and 5xx are the server's failures.
            if (status == 401) host.resign(heading);
            else if (status == 429 || status >= 500) host.failed(true);
        }
    }
}
